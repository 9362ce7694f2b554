/*
 * Abstracts a suspending request addressed by a path suffix, taking an optional JSON body and
 * returning a JSON reply.
 */
package fr.evbeno.ludovive.play

import org.json.JSONObject

interface GameRemote {
  suspend fun request(suffix: String, body: JSONObject? = null): JSONObject
}
