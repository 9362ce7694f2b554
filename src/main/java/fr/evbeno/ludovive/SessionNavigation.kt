/*
 * Checks a stored resume URL before it is reused. safeUrl accepts only a URL with the endpoint's
 * scheme and authority and one of six fixed paths. It then rebuilds the URL from the endpoint,
 * with no fragment and at most one credential parameter. KEY and home are constant values exposed
 * to callers.
 */
package fr.evbeno.ludovive

import android.net.Uri

object SessionNavigation {
    const val KEY = "resumeUrl"
    val home = "https://app.example/"

    /**
     * Rebuilds the URL on the endpoint's origin when its path is a known page,
     * keeping only a well-formed code or join parameter. Returns null otherwise.
     */
    fun safeUrl(
        value: String?,
        endpoint: String = "https://app.example",
    ): String? {
        // A null value, or one whose parsing throws, yields null before any other check.
        val parsed = value?.let { runCatching { Uri.parse(it) }.getOrNull() } ?: return null
        val base = Uri.parse(endpoint)
        // Comparing the encoded authority also compares port and user info, so another port is
        // rejected too.
        if (parsed.scheme != base.scheme || parsed.encodedAuthority != base.encodedAuthority) {
            return null
        }
        val path = parsed.path ?: return null
        val allowed = setOf("/", "/kit", "/play", "/admin", "/compte", "/atelier")
        if (path !in allowed) return null

        val credentialParam = when (path) {
            "/kit", "/play" -> "code"
            "/" -> "join"
            else -> null
        }
        // Building from base rather than parsed drops every other query parameter and any
        // fragment.
        val safeUri = base.buildUpon().path(path).clearQuery().fragment(null)
        if (credentialParam != null) {
            val code = parsed.getQueryParameter(credentialParam)?.uppercase()
            // Example: code=ab12 becomes AB12 and is kept. A two-character code fails; on /kit
            // that returns null, while on / the join is dropped and the bare home URL is returned.
            if (code != null && code.matches(Regex("[A-Z0-9]{4,12}"))) {
                safeUri.appendQueryParameter(credentialParam, code)
            } else if (path != "/") {
                return null
            }
        }
        return safeUri.build().toString()
    }
}
