/*
 * Immutable value grouping an input's id, label, count, multiple flag and Choice options.
 */
package fr.evbeno.ludovive.play

data class GameInput(
  val id: String,
  val label: String,
  val multiple: Boolean,
  val count: Int,
  val options: List<Choice>,
)
