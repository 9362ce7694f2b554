/*
 * Sends an event only when its confidence is at least the threshold (0.60 by default), and reports
 * success only for 2xx statuses.
 */
package fr.evbeno.ludovive.gesture

import java.io.IOException

class GesturePipeline(
    private val sender: GestureEventSender,
    private val minimumConfidence: Float = 0.60f,
) {
    @Throws(IOException::class)
    fun sendIfTrusted(event: CanonicalGestureEvent): Boolean {
        if (event.confidence < minimumConfidence) return false
        val status = sender.send(event)
        return status in 200..299
    }
}
