package fr.evbeno.ludovive.gesture

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * One gesture as the server and the peers see it. createdAt is a fixed-width UTC timestamp, so
 * sorting the strings sorts the events by time.
 */
data class CanonicalGestureEvent(
    val eventId: String = UUID.randomUUID().toString(),
    val createdAt: String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now()),
    val sessionCode: String,
    val sourceDeviceId: String,
    val targetDeviceId: String?,
    val gesture: String,
    val proximity: GestureProximity,
    val transport: GestureTransport,
    val confidence: Float,
    val payload: Map<String, Any?> = emptyMap(),
)
