/*
 * Describes one playable action and checks a player's answers against its fields; interaction is
 * raw JSON and is read lazily by the two flags, while validate needs every field to have exactly
 * count distinct values, each one an option id.
 */
package fr.evbeno.ludovive.play

import org.json.JSONObject

data class GameAction(
    val id: String,
    val label: String,
    val icon: String,
    val authority: String,
    val inputs: List<GameInput>,
    val interaction: JSONObject?,
    val notice: String,
) {
    val ballot: Boolean
        get() = interaction?.optJSONObject("presentation")?.optString("surface") == "ballot"

    /**
     * False when interaction is null, since the null result is in the excluded list, and also when
     * proximity is absent or "none".
     */
    val needsPeerContact: Boolean
        get() = interaction?.optString("proximity", "none") !in listOf(null, "none")

    fun validate(input: JSONObject): Boolean = inputs.all { field ->
        val values = if (field.multiple) input.optJSONArray(field.id).strings()
        else listOf(input.optString(field.id))
        // A single-valued field always yields one value (empty string if absent), so it passes
        // only when count is 1.
        values.size == field.count &&
            values.distinct().size == values.size &&
            values.all { value -> field.options.any { it.id == value } }
    }
}
