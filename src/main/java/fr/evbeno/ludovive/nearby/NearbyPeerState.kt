package fr.evbeno.ludovive.nearby

/**
 * What one transport knows of a peer phone; rssiDbm is null when the transport gives no reading.
 */
data class NearbyPeerState(
    val deviceId: String,
    val connected: Boolean,
    val contactConfirmed: Boolean,
    val rssiDbm: Int? = null,
    val lost: Boolean = false,
)
