/*
 * Null-tolerant helpers turn a JSONArray into a list, treating null as empty.
 */
package fr.evbeno.ludovive.play

import org.json.JSONArray
import org.json.JSONObject

/**
 * Elements that are not objects are skipped rather than failing.
 */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull(::optJSONObject)

fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map(::optString)
