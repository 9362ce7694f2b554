/*
 * An I/O failure that carries the HTTP status code of a rejected reply.
 */
package fr.evbeno.ludovive.play

import java.io.IOException

class GameHttpException(
    val status: Int,
    message: String,
) : IOException(message)
