package fr.evbeno.ludovive.gesture

import fr.evbeno.ludovive.nearby.nearbyGestureEvent

/** Turns two phones touching, seen over Nearby, into a canonical contact event. */
class ContactProofNormalizer {
    fun nearby(session: String, source: String, target: String, confidence: Float) =
        nearbyGestureEvent(session, source, target, "touch", confidence).copy(proximity = GestureProximity.Near)
}
