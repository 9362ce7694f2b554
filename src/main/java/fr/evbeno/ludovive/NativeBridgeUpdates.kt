package fr.evbeno.ludovive

/** Suppresses repeated native state updates sent to the page. */
class NativeBridgeUpdates(
    private val renewalMs: Long = 30_000,
) {
    private var identity: String? = null
    private var identityAt = 0L
    private var receive: String? = null
    private var receiveAt = 0L
    private var peers: Int? = null

    /** Returns true when the payload changed or an identical one is due for renewal. */
    fun acceptIdentity(payload: String, now: Long): Boolean {
        // Example with 30_000: sent at 1_000, an identical payload at 20_000 is dropped, and at
        // 31_000 it is accepted and restarts the window.
        if (payload == identity && now - identityAt < renewalMs) return false
        identity = payload
        identityAt = now
        return true
    }

    /** Gates NFC receive requests like acceptIdentity, with its own last payload and time. */
    fun acceptReceive(payload: String, now: Long): Boolean {
        if (payload == receive && now - receiveAt < renewalMs) return false
        receive = payload
        receiveAt = now
        return true
    }

    fun acceptPeers(count: Int): Boolean {
        // There is no renewal here, so an unchanged count is never resent until reset.
        if (peers == count) return false
        peers = count
        return true
    }

    /** Forgets the last sent state so the next updates are accepted. */
    fun reset() {
        identity = null
        identityAt = 0
        receive = null
        receiveAt = 0
        peers = null
    }
}
