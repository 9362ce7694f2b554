package fr.evbeno.ludovive.connectivity

import java.net.URI

object ServerEndpoint {
    const val DEFAULT_URL = "https://partie-publique.example"
    private const val LEGACY_DEFAULT_URL = "http://192.168.1.6:8333"

    fun normalize(value: String): String {
        val trimmed = value.trim()
        require(trimmed.isNotBlank()) { "Adresse du serveur requise" }
        val candidate = if (trimmed.contains("://")) trimmed else "http://$trimmed"
        val uri = runCatching { URI(candidate) }.getOrElse {
            throw IllegalArgumentException("Adresse du serveur invalide")
        }
        require(uri.scheme == "http" || uri.scheme == "https") { "Utilisez http:// ou https://" }
        require(!uri.host.isNullOrBlank()) { "Nom ou adresse IP du serveur invalide" }
        require(uri.rawQuery == null && uri.rawFragment == null) {
            "Indiquez seulement l'adresse de base du serveur"
        }
        return candidate.trimEnd('/')
    }

    /**
     * Restaure une préférence locale : seuls l'adresse par défaut et un site HTTP du LAN privé
     * sont conservés, toute autre valeur (y compris l'ancienne adresse par défaut) revient à DEFAULT_URL.
     */
    fun restored(value: String?): String {
        val normalized = runCatching { normalize(value.orEmpty()) }.getOrElse { DEFAULT_URL }
        return if (normalized != LEGACY_DEFAULT_URL &&
            (normalized == DEFAULT_URL || isLocalLan(normalized))
        ) {
            normalized
        } else {
            DEFAULT_URL
        }
    }

    /**
     * Vrai uniquement pour une adresse HTTP sans chemin vers une IPv4 privée
     * (10.0.0.0/8, 172.16.0.0/12, 192.168.0.0/16).
     */
    fun isLocalLan(value: String): Boolean {
        val uri = runCatching { URI(normalize(value)) }.getOrNull() ?: return false
        if (uri.scheme != "http" || uri.rawPath !in listOf("", "/")) return false
        val host = uri.host ?: return false
        val octets = host.split('.').map { it.toIntOrNull() ?: return false }
        if (octets.size != 4 || octets.any { it !in 0..255 }) return false
        return octets[0] == 10 ||
            (octets[0] == 192 && octets[1] == 168) ||
            (octets[0] == 172 && octets[1] in 16..31)
    }
}
