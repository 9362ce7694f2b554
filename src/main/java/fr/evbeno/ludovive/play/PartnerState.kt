/*
 * Snapshot of pairing: active flag, identity, peers, ranking, QR text, message and verified
 * partner.
 */
package fr.evbeno.ludovive.play

import org.json.JSONObject

data class PartnerState(val active: Boolean = false, val identity: JSONObject? = null, val peers: List<Partner> = emptyList(), val candidates: PartnerCandidates = PartnerCandidates(), val qr:String="", val message:String="", val verified: Partner? = null)
