/*
 * Immutable screen state whose defaults describe the screen before connecting: no snapshot,
 * nothing pending, receipt zero, no auth expiry and null JSON payloads.
 */
package fr.evbeno.ludovive.play

import org.json.JSONObject

data class GameScreenState(
  val model: GameSnapshot? = null,
  val connected: Boolean = false,
  val pending: Boolean = false,
  val message: String = "Connexion…",
  val receipt: Long = 0,
  val authExpired: Boolean = false,
  val urn: JSONObject? = null,
  val invitation: JSONObject? = null,
  val identity: JSONObject? = null,
  val contact: JSONObject? = null,
)
