/*
 * Holds one reading of the host link and proximity status, and turns it into the link map sent in
 * a heartbeat. Construction throws IllegalArgumentException for any out-of-range field, so every
 * instance that reaches heartbeatLink holds in-range values.
 */
package fr.evbeno.ludovive.connectivity

/**
 * Immutable snapshot of what is currently known about the connection.
 */
data class ConnectionSnapshot(
    val hostState: HostLinkState,
    val transport: LinkTransport,
    val roundTripMs: Int? = null,
    val wifiRssiDbm: Int? = null,
    val signalLevel: Int? = null,
    val proximityState: ProximityLinkState = ProximityLinkState.Unavailable,
    val nearbyPeerCount: Int = 0,
    val queuedEventCount: Int = 0,
) {
    init {
        // A null reading means unknown and skips its check; for example, a wifiRssiDbm of -130
        // throws, while -127 and 0 pass.
        require(roundTripMs == null || roundTripMs >= 0) {
            "roundTripMs cannot be negative"
        }
        require(wifiRssiDbm == null || wifiRssiDbm in -127..0) {
            "wifiRssiDbm must be in -127..0"
        }
        require(signalLevel == null || signalLevel in 0..4) {
            "signalLevel must be in 0..4"
        }
        require(nearbyPeerCount >= 0) { "nearbyPeerCount cannot be negative" }
        require(queuedEventCount >= 0) { "queuedEventCount cannot be negative" }
    }

    /** The link fields reported in a heartbeat; unknown values are left out. */
    fun heartbeatLink(): Map<String, Any> = buildMap {
        // Four keys are always written, so with all three readings null the map holds only
        // transport, both counts and proximityState.
        put("transport", transport.wireValue)
        roundTripMs?.let { put("roundTripMs", it) }
        wifiRssiDbm?.let { put("wifiRssiDbm", it) }
        signalLevel?.let { put("signalLevel", it) }
        put("nearbyPeerCount", nearbyPeerCount)
        put("queuedEventCount", queuedEventCount)
        put("proximityState", proximityState.wireValue)
    }
}
