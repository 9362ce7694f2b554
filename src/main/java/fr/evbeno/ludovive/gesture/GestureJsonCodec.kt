/*
 * Converts gesture events to and from JSON text. Encode writes each enum field as its wire string
 * and the payload as a nested object. Decode reverses this: it rebuilds each enum by matching its
 * wire string and turns the nested payload back into plain Kotlin maps and lists.
 */
package fr.evbeno.ludovive.gesture

import org.json.JSONArray
import org.json.JSONObject

object GestureJsonCodec {
    fun encode(event: CanonicalGestureEvent): String = JSONObject(
        mapOf(
            "eventId" to event.eventId,
            "createdAt" to event.createdAt,
            "sessionCode" to event.sessionCode,
            "sourceDeviceId" to event.sourceDeviceId,
            "targetDeviceId" to event.targetDeviceId,
            "gesture" to event.gesture,
            "proximity" to event.proximity.wireValue,
            "transport" to event.transport.wireValue,
            "confidence" to event.confidence,
            "payload" to JSONObject(event.payload),
        )
    ).toString()

    /**
     * Missing required fields throw. A missing, blank or literal "null" target becomes null. An
     * unknown proximity or transport string makes first throw NoSuchElementException.
     */
    fun decode(json: String): CanonicalGestureEvent {
        val value = JSONObject(json)
        return CanonicalGestureEvent(
            eventId = value.getString("eventId"),
            createdAt = value.getString("createdAt"),
            sessionCode = value.getString("sessionCode"),
            sourceDeviceId = value.getString("sourceDeviceId"),
            targetDeviceId = value.optString("targetDeviceId").takeIf { it.isNotBlank() && it != "null" },
            gesture = value.getString("gesture"),
            proximity = GestureProximity.entries.first { it.wireValue == value.getString("proximity") },
            transport = GestureTransport.entries.first { it.wireValue == value.getString("transport") },
            confidence = value.getDouble("confidence").toFloat(),
            payload = value.optJSONObject("payload")?.toMap().orEmpty(),
        )
    }

    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key -> get(key).jsonValue() }

    /**
     * Nested objects become maps and arrays become lists, recursively, while JSON nulls become
     * empty strings.
     */
    private fun Any?.jsonValue(): Any? = when (this) {
        JSONObject.NULL -> ""
        is JSONObject -> toMap()
        is JSONArray -> (0 until length()).map { index -> get(index).jsonValue() }
        else -> this
    }
}
