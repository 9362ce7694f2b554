package fr.evbeno.ludovive.play

import org.json.JSONObject

/**
 * The server's answer to /kit. A missing context or action list throws JSONException, so a
 * malformed answer never becomes a model.
 */
class GameSnapshot(val json: JSONObject) {
    val context: String = json.getString("context")
    val actions: List<GameAction> = json.getJSONArray("actions").objects().map { action ->
        GameAction(
            action.getString("id"),
            action.optString("label"),
            action.optString("icon"),
            action.optString("authority"),
            action.optJSONArray("inputs").objects().map { input ->
                GameInput(
                    input.getString("id"),
                    input.optString("label"),
                    input.optBoolean("multiple"),
                    input.optInt("count", 1),
                    input.optJSONArray("options").objects().map { Choice(it.getString("id"), it.optString("label")) },
                )
            },
            action.optJSONObject("interaction"),
            action.optString("notice"),
        )
    }
    val reveal: JSONObject? = json.optJSONObject("reveal")
    val host: Boolean = json.optBoolean("host")
    val participant: String = json.optString("participant")
    val people: List<JSONObject> = json.optJSONArray("people").objects()
    val theme: String = json.optString("theme")

    /** The body of /kit/actions: the action and its input for this snapshot's context. */
    fun command(action: String, input: JSONObject, proof: JSONObject?): JSONObject =
        JSONObject().put("action", action).put("input", input).put("context", context).apply {
            proof?.let { put("proof", it) }
        }
}
