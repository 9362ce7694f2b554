/*
 * Chooses a partner from radio samples and matches scanned targets against the known peers. rank
 * filters each peer's samples, scores the peer by its median signal, and suggests the strongest
 * only when it is strong and clearly ahead. explicitTarget accepts the peer code form or a JSON
 * target, and returns a peer only when exactly one matches.
 */
package fr.evbeno.ludovive.play

import org.json.JSONObject

object PartnerSelection {
    fun rank(peers: List<Partner>, samples: List<RadioSample>, now: Long): PartnerCandidates {
        // Score each peer by the median RSSI of its recent samples, requiring at least 4 samples spread over 800 ms
        val scored = peers.mapNotNull { peer ->
            val filtered = samples.filter { it.alias == peer.alias && now - it.at in 0..3000 && it.rssi in (-100..-10) }
            if (filtered.size < 4) return@mapNotNull null
            if ((filtered.maxOf { it.at } - filtered.minOf { it.at }) < 800) return@mapNotNull null
            // With an even count this takes the upper middle: the sorted readings -70, -65, -60,
            // -55 give -60.
            val median = filtered.map { it.rssi }.sorted()[filtered.size / 2]
            peer to median
        }.sortedByDescending { it.second }
        val visible = scored.map { it.first }
        val first = scored.firstOrNull() ?: return PartnerCandidates()
        // If even the best peer is weaker than -60, nothing is suggested, but the ranked peers
        // stay visible.
        if (first.second < -60) return PartnerCandidates(visible = visible)
        // A runner-up within 10 makes the result ambiguous: with -50 against -58, no peer is
        // suggested.
        val ambiguous = scored.getOrNull(1)?.let { first.second - it.second < 10 } == true
        return PartnerCandidates(if (ambiguous) null else first.first, ambiguous, visible)
    }
    fun parsePeer(json: JSONObject) = Partner(json.getString("alias"), json.getString("participantId"), json.getString("name"), json.optJSONArray("capabilities").strings().toSet())
    fun explicitTarget(raw:String, code:String, peers:List<Partner>): Partner? {
        val match = Regex("^ludovive:peer:v1:" + Regex.escape(code) + ":([0-9a-f]{16})$").matchEntire(raw)
        // If no peer, or more than one, has that alias, the result is null.
        if (match != null) return peers.singleOrNull { it.alias == match.groupValues[1] }
        val json = runCatching { JSONObject(raw.removePrefix("LUDOVIVE:")) }.getOrNull() ?: return null
        return if (json.optString("type") == "target" && json.optString("sessionCode") == code) peers.singleOrNull { it.id == json.optString("participantId") && it.alias == json.optString("alias") } else null
    }
}
