/*
 * Builds a CanonicalGestureEvent for the Nearby Connections transport. Proximity is always set to
 * Unknown, and peerDeviceId becomes the target, which may be null.
 */
package fr.evbeno.ludovive.nearby

import fr.evbeno.ludovive.gesture.CanonicalGestureEvent
import fr.evbeno.ludovive.gesture.GestureProximity
import fr.evbeno.ludovive.gesture.GestureTransport

fun nearbyGestureEvent(sessionCode: String, sourceDeviceId: String, peerDeviceId: String?, gesture: String, confidence: Float, payload: Map<String, String> = emptyMap()) = CanonicalGestureEvent(
    sessionCode = sessionCode,
    sourceDeviceId = sourceDeviceId,
    targetDeviceId = peerDeviceId,
    gesture = gesture,
    proximity = GestureProximity.Unknown,
    transport = GestureTransport.NearbyConnections,
    confidence = confidence,
    payload = payload
)
