package fr.evbeno.ludovive.gesture

/** Turns recognised table gestures into canonical events. */
class GestureNormalizer {
    fun pourTowardPeer(session: String, source: String, target: String, confidence: Float) =
        event("pour", session, source, target, confidence)

    fun strikePeer(session: String, source: String, target: String, confidence: Float) =
        event("strike", session, source, target, confidence)

    fun parryPeer(session: String, source: String, target: String, confidence: Float) =
        event("parry", session, source, target, confidence)

    fun shakePhones(session: String, source: String, target: String, confidence: Float) =
        event("shake", session, source, target, confidence)

    fun faceDown(session: String, source: String, confidence: Float) = event("face-down", session, source, null, confidence)

    fun ballotDrop(session: String, source: String, confidence: Float) = event("ballot-drop", session, source, null, confidence)

    // A gesture toward a peer is made near it; a solo gesture has no peer to be near.
    private fun event(gesture: String, session: String, source: String, target: String?, confidence: Float) =
        CanonicalGestureEvent(
            sessionCode = session,
            sourceDeviceId = source,
            targetDeviceId = target,
            gesture = gesture,
            proximity = if (target == null) GestureProximity.Unknown else GestureProximity.Near,
            transport = GestureTransport.Sensors,
            confidence = confidence,
        )
}
