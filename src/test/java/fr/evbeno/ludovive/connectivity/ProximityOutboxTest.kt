/*
 * Runs one scenario against both outbox implementations. Four events are queued; one is mirrored
 * to a peer and then committed, and one is rejected. Only the two unsettled events may stay
 * pending, each with the target it was created with. A new SharedPreferences outbox built at the
 * end must still list those two, so its state is kept in preferences rather than in the object.
 */
package fr.evbeno.ludovive.connectivity

import fr.evbeno.ludovive.nearby.nearbyGestureEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProximityOutboxTest {
    @Test
    fun outboxesKeepOnlyUnsettledEventsAndTheirPeer() {
        val app = RuntimeEnvironment.getApplication()
        // The memory outbox lists in insertion order, the preferences one by creation time.
        for ((outbox, sorted) in listOf(InMemoryProximityOutbox() to false, SharedPreferencesProximityOutbox(app) to true)) {
            // createdAt seconds 2, 1, 3 and 4 make "late" be queued before "early", so only a
            // store sorted by time reverses them.
            val (late, early, rejected, committed) = listOf(2, 1, 3, 4).map {
                nearbyGestureEvent("LUDO42", "me", "target", "touch", 1f).copy(createdAt = "2025-01-01T00:00:0$it.000Z")
            }
            listOf(late, early, rejected, committed).forEach { outbox.enqueue(it) }
            assertEquals(PendingEventState.MirroredToPeer, outbox.markMirrored(committed.eventId, "peer")!!.state)
            // Enqueuing an already mirrored event again keeps it MirroredToPeer instead of
            // resetting its state.
            assertEquals(PendingEventState.MirroredToPeer, outbox.enqueue(committed).state)
            // markCommitted returns the entry carrying the peer recorded by markMirrored.
            assertEquals("peer", outbox.markCommitted(committed.eventId)!!.peerDeviceId)
            outbox.markRejected(rejected.eventId)
            // An unknown id yields null rather than throwing.
            assertNull(outbox.markCommitted("unknown"))
            val pending = outbox.pending()
            assertEquals(if (sorted) listOf(early, late) else listOf(late, early), pending.map { it.event })
            assertEquals(listOf("target", "target"), pending.map { it.peerDeviceId })
        }
        assertEquals(2, SharedPreferencesProximityOutbox(app).pending().size)
    }
}
