package fr.evbeno.ludovive.gesture

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Posts gesture events to the game server, under the event's session, with this device's token. */
class GestureEventSender(private val baseUrl: String, private val deviceToken: String) {
    /** Returns the HTTP status of the post; a network failure throws. */
    @Throws(IOException::class)
    fun send(event: CanonicalGestureEvent): Int {
        val connection = URL("$baseUrl/sessions/${event.sessionCode}/gestures").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $deviceToken")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(GestureJsonCodec.encode(event).toByteArray()) }
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
