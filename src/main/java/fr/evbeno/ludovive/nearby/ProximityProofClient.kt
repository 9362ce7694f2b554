package fr.evbeno.ludovive.nearby

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Proximity proofs of the game server: one phone offers a proof toward a peer device, the peer
 * confirms it. Any non-2xx answer or network failure throws IOException.
 */
class ProximityProofClient(
    private val baseUrl: String,
    private val sessionCode: String,
    private val deviceToken: String,
) {
    /** Returns the new proof's id. */
    fun offer(targetDeviceId: String): String =
        call("POST", "offers", JSONObject().put("targetDeviceId", targetDeviceId))
            .getJSONObject("proof").getString("id")

    /** Confirms, as the target device, a proof offered toward this phone. */
    fun confirm(proofId: String) {
        call("POST", "$proofId/confirm", JSONObject())
    }

    /**
     * Polls the proof every 250 ms: true once confirmed, false once refused or after 15 s.
     */
    fun awaitConfirmation(proofId: String): Boolean {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            when (call("GET", proofId, null).getJSONObject("proof").getString("state")) {
                "confirmed" -> return true
                "rejected" -> return false
            }
            if (System.currentTimeMillis() >= deadline) return false
            Thread.sleep(250)
        }
    }

    private fun call(method: String, path: String, body: JSONObject?): JSONObject {
        val connection = URL("$baseUrl/sessions/$sessionCode/proximity/$path").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.requestMethod = method
            connection.setRequestProperty("Authorization", "Bearer $deviceToken")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            if (status !in 200..299) throw IOException("HTTP $status")
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
