package fr.evbeno.ludovive

import android.net.Uri

object PageReadiness {
    /** Compares scheme, authority and path, plus the code parameter on /kit and /play. */
    fun sameLocation(expected: String, actual: String): Boolean {
        val left = Uri.parse(expected)
        val right = Uri.parse(actual)
        if (
            left.scheme != right.scheme
            || left.encodedAuthority != right.encodedAuthority
            || left.path != right.path
        ) return false
        // Elsewhere the query is ignored. /kit?code=AB12 and /kit?code=CD34 differ, but /?join=X
        // and /?join=Y match.
        return left.path !in listOf("/kit", "/play")
            || left.getQueryParameter("code") == right.getQueryParameter("code")
    }
}
