/*
 * Records gesture events waiting on the proximity link by event id and moves each one through
 * LocalOnly, MirroredToPeer, Committed or Rejected, and pending lists only the first two. All
 * public methods synchronize on the instance, so they share one lock over the map.
 */
package fr.evbeno.ludovive.connectivity

import fr.evbeno.ludovive.gesture.CanonicalGestureEvent

/**
 * In-memory outbox keeping events by id in insertion order.
 */
class InMemoryProximityOutbox : ProximityOutbox {

    /**
     * Replacing the value of an existing key keeps its position, so pending stays in first-enqueue
     * order.
     */
    private val events = linkedMapOf<String, PendingProximityEvent>()

    @Synchronized
    override fun enqueue(event: CanonicalGestureEvent): PendingProximityEvent =
        events.getOrPut(event.eventId) {
            PendingProximityEvent(event, PendingEventState.LocalOnly)
        }

    @Synchronized
    override fun markMirrored(eventId: String, peerDeviceId: String): PendingProximityEvent? =
        update(eventId, PendingEventState.MirroredToPeer, peerDeviceId)

    @Synchronized
    override fun markCommitted(eventId: String): PendingProximityEvent? =
        update(eventId, PendingEventState.Committed)

    @Synchronized
    override fun markRejected(eventId: String): PendingProximityEvent? =
        update(eventId, PendingEventState.Rejected)

    @Synchronized
    override fun pending(): List<PendingProximityEvent> =
        events.values.filter {
            it.state == PendingEventState.LocalOnly ||
                it.state == PendingEventState.MirroredToPeer
        }

    // Keeps the known peer unless a new one is given; unknown ids yield null.
    private fun update(
        eventId: String,
        state: PendingEventState,
        peerDeviceId: String? = events[eventId]?.peerDeviceId,
    ): PendingProximityEvent? {
        val current = events[eventId] ?: return null
        val updated = current.copy(state = state, peerDeviceId = peerDeviceId)
        events[eventId] = updated
        return updated
    }
}
