/*
 * Contract for keeping gesture events as PendingProximityEvent entries: enqueue wraps an event,
 * the mark methods change an entry's state by event ID, and pending lists the entries.
 */
package fr.evbeno.ludovive.connectivity

import fr.evbeno.ludovive.gesture.CanonicalGestureEvent

interface ProximityOutbox {
    fun enqueue(event: CanonicalGestureEvent): PendingProximityEvent
    fun markMirrored(eventId: String, peerDeviceId: String): PendingProximityEvent?
    fun markCommitted(eventId: String): PendingProximityEvent?
    fun markRejected(eventId: String): PendingProximityEvent?
    fun pending(): List<PendingProximityEvent>
}
