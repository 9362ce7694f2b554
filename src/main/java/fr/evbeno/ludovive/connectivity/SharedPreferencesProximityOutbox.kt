/*
 * Keeps gesture events awaiting delivery in a private SharedPreferences file, one JSON string per
 * event keyed by its eventId. enqueue stores a new event as LocalOnly, the mark methods rewrite
 * its state, and pending returns the entries still LocalOnly or MirroredToPeer, oldest createdAt
 * first. Each public method locks the instance, so reading and rewriting an entry happen as one
 * step.
 */
package fr.evbeno.ludovive.connectivity

import android.content.Context
import android.content.SharedPreferences
import fr.evbeno.ludovive.gesture.CanonicalGestureEvent
import fr.evbeno.ludovive.gesture.GestureJsonCodec
import org.json.JSONObject

class SharedPreferencesProximityOutbox(context: Context) : ProximityOutbox {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("ludovive-proximity-outbox", Context.MODE_PRIVATE)

    override fun enqueue(event: CanonicalGestureEvent): PendingProximityEvent = synchronized(this) {
        val existing = read(event.eventId)
        // Enqueuing an id that is already stored returns the stored entry as is, so a repeated
        // event never resets its state or peer.
        if (existing != null) return existing
        PendingProximityEvent(event, PendingEventState.LocalOnly).also(::write)
    }

    override fun markMirrored(eventId: String, peerDeviceId: String): PendingProximityEvent? =
        synchronized(this) {
            update(eventId, PendingEventState.MirroredToPeer, peerDeviceId)
        }

    override fun markCommitted(eventId: String): PendingProximityEvent? = synchronized(this) {
        update(eventId, PendingEventState.Committed)
    }

    override fun markRejected(eventId: String): PendingProximityEvent? = synchronized(this) {
        update(eventId, PendingEventState.Rejected)
    }

    override fun pending(): List<PendingProximityEvent> = synchronized(this) {
        preferences.all.keys.mapNotNull { key -> read(key) }
            .filter {
                it.state == PendingEventState.LocalOnly ||
                    it.state == PendingEventState.MirroredToPeer
            }
            .sortedBy { it.event.createdAt }
    }

    private fun update(
        eventId: String,
        state: PendingEventState,
        peer: String? = null,
    ): PendingProximityEvent? {
        val current = read(eventId) ?: return null
        // A null peer keeps the previous peerDeviceId, so committing or rejecting after mirroring
        // still records the peer.
        return current.copy(state = state, peerDeviceId = peer ?: current.peerDeviceId)
            .also(::write)
    }

    private fun write(value: PendingProximityEvent) {
        val json = JSONObject()
            .put("state", value.state.name)
            .put("peerDeviceId", value.peerDeviceId)
            .put("event", GestureJsonCodec.encode(value.event))
            .toString()
        // apply() writes to disk in the background, while later reads through the same preferences
        // see the new value at once.
        preferences.edit().putString(value.event.eventId, json).apply()
    }

    /**
     * Missing or unparsable entries yield null, so pending skips them and update returns null.
     */
    private fun read(eventId: String): PendingProximityEvent? = runCatching {
        val raw = preferences.getString(eventId, null) ?: return null
        val json = JSONObject(raw)
        // A missing or blank peerDeviceId, or the text "null", reads back as no peer.
        PendingProximityEvent(
            event = GestureJsonCodec.decode(json.getString("event")),
            state = PendingEventState.valueOf(json.getString("state")),
            peerDeviceId = json.optString("peerDeviceId").takeIf { it.isNotBlank() && it != "null" },
        )
    }.getOrNull()
}
