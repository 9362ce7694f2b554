/*
 * Keeps one shared image loader that can decode SVG.
 */
package fr.evbeno.ludovive.play

import android.content.Context
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.SvgDecoder

internal object GameImages {
    private var instance: ImageLoader? = null

    /**
     * It is built from the application context, and the lock stops two threads each building a
     * loader.
     */
    @Synchronized
    fun loader(context: Context): ImageLoader = instance ?: ImageLoader.Builder(context.applicationContext)
        .components { add(SvgDecoder.Factory()) }
        .build()
        .also { instance = it }
}
