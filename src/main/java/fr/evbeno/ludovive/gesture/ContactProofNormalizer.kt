package fr.evbeno.ludovive.gesture

/** Turns two phones touching, seen over Nearby, into a canonical contact event. */
class ContactProofNormalizer {
    fun nearby(session: String, source: String, target: String, confidence: Float) = CanonicalGestureEvent(
        sessionCode = session,
        sourceDeviceId = source,
        targetDeviceId = target,
        gesture = "touch",
        proximity = GestureProximity.Near,
        transport = GestureTransport.NearbyConnections,
        confidence = confidence,
    )
}
