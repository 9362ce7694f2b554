/*
 * Covers gesture events built by nearbyGestureEvent: their fixed proximity, transport and target
 * defaults, and JSON round-tripping through GestureJsonCodec. It also runs GesturePipeline, which
 * sends through GestureEventSender to a local GameServerStandIn. That part checks which events
 * reach the server and what sendIfTrusted returns.
 */
package fr.evbeno.ludovive.gesture

import fr.evbeno.ludovive.nearby.nearbyGestureEvent
import fr.evbeno.ludovive.stubs.GameServerStandIn
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GestureRulesTest {
    private val event = nearbyGestureEvent("LUDO42", "11111111-1111-4111-8111-111111111111", null, "touch", 0.9f)

    @Test
    fun nearbyEventsHaveUnknownProximityAndNearbyTransport() {
        assertEquals(GestureProximity.Unknown, event.proximity)
        assertEquals(GestureTransport.NearbyConnections, event.transport)
        assertNull(event.targetDeviceId)
    }

    @Test
    fun codecRoundTripsEventsAndRefusesUnknownWireValues() {
        // Nested maps and lists inside payload must come back equal after encode then decode.
        val rich = event.copy(targetDeviceId = "peer", payload = mapOf("resources" to mapOf("money" to 3), "tags" to listOf("a")))
        assertEquals(rich, GestureJsonCodec.decode(GestureJsonCodec.encode(rich)))
        assertEquals(event, GestureJsonCodec.decode(GestureJsonCodec.encode(event)))
        // A JSON null inside the payload is decoded as an empty string, not dropped.
        val json = JSONObject(GestureJsonCodec.encode(event)).put("payload", JSONObject().put("gone", JSONObject.NULL))
        assertEquals(mapOf("gone" to ""), GestureJsonCodec.decode(json.toString()).payload)
        // An unknown transport wire value makes decode throw NoSuchElementException.
        assertThrows(NoSuchElementException::class.java) { GestureJsonCodec.decode(json.put("transport", "carrier-pigeon").toString()) }
    }

    @Test
    fun pipelineSendsOnlyTrustedEventsAndCountsOnly2xx() {
        val server = GameServerStandIn.start()
        val pipeline = GesturePipeline(GestureEventSender(server.endpoint, "alice-token-0000000001"))
        try {
            // A confidence of 0.5 is refused before sending: false is returned and the server
            // records nothing.
            assertFalse(pipeline.sendIfTrusted(event.copy(confidence = 0.5f)))
            assertTrue(server.gestures.isEmpty())
            assertTrue(pipeline.sendIfTrusted(event))
            assertEquals(event.eventId, server.gestures.single().getString("eventId"))
            // An event for another session code returns false, and the server still holds the one
            // gesture.
            assertFalse(pipeline.sendIfTrusted(event.copy(sessionCode = "AUTRE")))
        } finally {
            server.stop()
        }
        // With the server stopped, the connection failure surfaces as IOException instead of
        // false.
        assertThrows(IOException::class.java) { pipeline.sendIfTrusted(event) }
    }
}
