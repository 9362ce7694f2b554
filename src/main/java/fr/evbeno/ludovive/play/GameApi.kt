/*
 * Sends requests to one session's endpoint and returns the decoded JSON reply. The URL, bearer
 * token and optional host token come from access, and the account cookie from a supplier that
 * reads the WebView cookie store by default. Each call runs blocking OkHttp on the IO dispatcher.
 * A reply that is not JSON becomes an IOException, and a JSON error reply becomes a
 * GameHttpException.
 */
package fr.evbeno.ludovive.play

import android.webkit.CookieManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class GameApi(
    private val access: GameAccess,
    private val accountCookie: () -> String? = {
        CookieManager.getInstance().getCookie(access.endpoint)
    },
) : GameRemote {
    // Redirects are not followed, so a 3xx reply reaches the status check below. The whole call,
    // redirects included, has to finish within 10 seconds.
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    override suspend fun request(suffix: String, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            // The suffix is appended straight after the session code, so it must start with a
            // slash and may not contain "..".
            require(suffix.startsWith("/") && !suffix.contains(".."))
            val request = Request.Builder()
                .url("${access.endpoint}/sessions/${access.code}$suffix")
                .header("Authorization", "Bearer ${access.token}")
                .header("Cache-Control", "no-store")
                .apply {
                    accountCookie()?.takeIf { it.isNotBlank() }?.let {
                        header("Cookie", it)
                    }
                    if (access.hostToken.isNotBlank()) {
                        header("x-ludovive-host-token", access.hostToken)
                    }
                    // With no body the builder keeps its default GET; with a body the request
                    // becomes a JSON POST.
                    if (body != null) {
                        post(body.toString().toRequestBody("application/json".toMediaType()))
                    }
                }
                .build()
            // The body is read and parsed before the status is checked, so an error's message
            // comes from its "error" field, for example 403 with {"error":"x"} gives
            // GameHttpException(403, "x"). An error body that is not JSON becomes a plain
            // IOException instead.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string() ?: throw IOException("Réponse vide")
                if (raw.length > 2_000_000) throw IOException("Réponse trop volumineuse")
                val payload = runCatching { JSONObject(raw) }
                    .getOrElse { throw IOException("Réponse incomplète") }
                if (!response.isSuccessful) {
                    throw GameHttpException(
                        response.code,
                        payload.optString("error", "Action refusée"),
                    )
                }
                // If the coroutine was cancelled while the call was blocking, the payload is
                // dropped rather than returned.
                ensureActive()
                payload
            }
        }
}
