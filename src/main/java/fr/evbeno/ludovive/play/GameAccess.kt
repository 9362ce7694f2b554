/*
 * Holds the endpoint, join code, player token and optional host token for one game, and converts
 * them to and from JSON. parse checks every field before building the object.
 */
package fr.evbeno.ludovive.play

import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

data class GameAccess(val endpoint: String, val code: String, val token: String, val hostToken: String = "") {
    /**
     * SHA-256 of all four fields joined by "|", written as 64 lowercase hex characters. Changing
     * any field, hostToken included, changes the key.
     */
    val key: String get() = MessageDigest.getInstance("SHA-256").digest("$endpoint|$code|$token|$hostToken".toByteArray()).joinToString("") { "%02x".format(it) }
    fun json(): JSONObject = JSONObject().put("endpoint", endpoint).put("code", code).put("token", token).put("hostToken", hostToken)
    companion object { fun parse(json: JSONObject): GameAccess { val endpoint = json.getString("endpoint").trimEnd('/'); val uri = URI(endpoint); require(uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null && uri.path.isNullOrEmpty()); val code = json.getString("code"); val token = json.getString("token"); val hostToken = json.optString("hostToken"); require(code.matches(Regex("[A-Z0-9]{4,12}")) && token.length in 16..1024 && token.none(Char::isWhitespace) && (hostToken.isEmpty() || (hostToken.length in 16..1024 && hostToken.none(Char::isWhitespace)))); return GameAccess(endpoint, code, token, hostToken) } }
}
