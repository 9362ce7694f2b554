/*
 * Per-transport event producer that delivers events through emit between start and stop.
 */
package fr.evbeno.ludovive.gesture

interface GestureSignalSource {
    val transport: GestureTransport

    fun start(sessionCode: String, localDeviceId: String, emit: (CanonicalGestureEvent) -> Unit)

    fun stop()
}
