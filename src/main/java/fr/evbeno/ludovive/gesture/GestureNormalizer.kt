package fr.evbeno.ludovive.gesture

/** Turns recognised table gestures into canonical events. */
class GestureNormalizer {
    fun pourTowardPeer(session: String, source: String, target: String, confidence: Float) =
        toward("pour", session, source, target, confidence)

    fun strikePeer(session: String, source: String, target: String, confidence: Float) =
        toward("strike", session, source, target, confidence)

    fun parryPeer(session: String, source: String, target: String, confidence: Float) =
        toward("parry", session, source, target, confidence)

    fun shakePhones(session: String, source: String, target: String, confidence: Float) =
        toward("shake", session, source, target, confidence)

    fun faceDown(session: String, source: String, confidence: Float) = solo("face-down", session, source, confidence)

    fun ballotDrop(session: String, source: String, confidence: Float) = solo("ballot-drop", session, source, confidence)

    private fun toward(gesture: String, session: String, source: String, target: String, confidence: Float) =
        CanonicalGestureEvent(
            sessionCode = session,
            sourceDeviceId = source,
            targetDeviceId = target,
            gesture = gesture,
            proximity = GestureProximity.Near,
            transport = GestureTransport.Sensors,
            confidence = confidence,
        )

    private fun solo(gesture: String, session: String, source: String, confidence: Float) =
        CanonicalGestureEvent(
            sessionCode = session,
            sourceDeviceId = source,
            targetDeviceId = null,
            gesture = gesture,
            proximity = GestureProximity.Unknown,
            transport = GestureTransport.Sensors,
            confidence = confidence,
        )
}
