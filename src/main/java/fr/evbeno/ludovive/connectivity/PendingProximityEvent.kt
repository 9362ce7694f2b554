/*
 * Pairs a gesture event with its state; the peer ID defaults to the event's targetDeviceId.
 */
package fr.evbeno.ludovive.connectivity

import fr.evbeno.ludovive.gesture.CanonicalGestureEvent

data class PendingProximityEvent(
    val event: CanonicalGestureEvent,
    val state: PendingEventState,
    val peerDeviceId: String? = event.targetDeviceId
)
