/*
 * Reads scanned contact codes, with or without the LUDOVIVE: prefix, and returns the proof or
 * target id only when it matches the expected session, action and context; any mismatch or bad
 * format gives null.
 */
package fr.evbeno.ludovive.play

import org.json.JSONObject

object GameContact {
    fun urn(raw: String, code: String, action: String, context: String): String? {
        val value = raw.removePrefix("LUDOVIVE:")
        // JSON form: the proof must be 64 lowercase hex characters and all four fields must match.
        if (value.startsWith("{")) {
            val payload = runCatching { JSONObject(value) }.getOrNull() ?: return null
            val proof = payload.optString("proof")
            return proof.takeIf {
                payload.optString("type") == "urn" &&
                    payload.optString("sessionCode") == code &&
                    payload.optString("actionId") == action &&
                    payload.optString("context") == context &&
                    Regex("[0-9a-f]{64}").matches(it)
            }
        }
        // Text form, e.g. ludovive:urn:v1:ABCD:vote:3:<64 hex> checked against code ABCD, action
        // vote, context 3.
        val match = Regex(
            "^ludovive:urn:v1:([A-Z0-9]{4,12}):([a-zA-Z0-9]+):([0-9]+):([0-9a-f]{64})$",
        ).matchEntire(value) ?: return null
        return match.groupValues[4]
            .takeIf { match.groupValues[1] == code && match.groupValues[2] == action && match.groupValues[3] == context }
    }

    /**
     * The target is accepted only if its participantId is the id of one of the given options.
     */
    fun target(raw: String, code: String, options: List<Choice>): String? {
        val payload = runCatching { JSONObject(raw.removePrefix("LUDOVIVE:")) }.getOrNull()
            ?: return null
        val target = payload.optString("participantId")
        return target.takeIf {
            payload.optString("type") == "target" &&
                payload.optString("sessionCode") == code &&
                options.any { option -> option.id == it }
        }
    }
}
