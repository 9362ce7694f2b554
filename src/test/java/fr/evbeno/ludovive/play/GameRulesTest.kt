/*
 * Pure unit tests of play rules, with no Android or server involved. They cover GameAction input
 * validation, GameAccess parsing and keys, and GameContact decoding of urn, target and contact
 * payloads. They also cover PartnerSelection ranking from timed radio samples and FlipGate's
 * face-down trigger. Each test builds plain values and asserts on the returned results.
 */
package fr.evbeno.ludovive.play

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GameRulesTest {
    @Test
    fun validateNeedsExactDistinctKnownChoices() {
        val items = listOf("bread", "wine", "salt").map { Choice(it, it) }
        // "to" takes one choice among its options; "items" takes exactly two of bread, wine and
        // salt.
        val gift = GameAction("gift", "Offrir", "", "", listOf(GameInput("to", "", false, 1, listOf(Choice("p-carol", ""))), GameInput("items", "", true, 2, items)), null, "")
        fun input(to: String, vararg chosen: String) = JSONObject().put("to", to).put("items", JSONArray(chosen.toList()))
        assertTrue(gift.validate(input("p-carol", "bread", "wine")))
        // Refused: one item short, a duplicate, an unknown item, and an empty target.
        listOf(input("p-carol", "bread"), input("p-carol", "bread", "bread"), input("p-carol", "bread", "gold"), input("", "bread", "wine"))
            .forEach { assertFalse(it.toString(), gift.validate(it)) }
    }

    @Test
    fun accessParseAndKey() {
        val json = JSONObject().put("endpoint", "http://127.0.0.1:8080/").put("code", "LUDO42").put("token", "bob-token-00000000000001")
        val access = GameAccess.parse(json)
        // The trailing slash of the endpoint is stripped.
        assertEquals("http://127.0.0.1:8080", access.endpoint)
        // The key survives a json() round trip, while a different hostToken changes it.
        assertEquals(access.key, GameAccess.parse(access.json()).key)
        assertNotEquals(access.key, access.copy(hostToken = "alice-host-token-00000001").key)
        // Each single-field change here must make parse fail. Each case copies the valid JSON
        // first, so the cases do not accumulate.
        listOf("endpoint" to "ftp://h", "endpoint" to "http://h/x", "endpoint" to "http://u@h", "code" to "ab", "token" to "short", "hostToken" to "with space 0123456789")
            .forEach { (key, value) -> assertTrue(value, runCatching { GameAccess.parse(JSONObject(json.toString()).put(key, value)) }.isFailure) }
    }

    @Test
    fun contactsUrnsAndTargets() {
        // The proof is 64 hex characters.
        val hex = "ab".repeat(32)
        // The colon form yields the proof only when session, action and context all match; context
        // 4 against 3 gives null.
        assertEquals(hex, GameContact.urn("ludovive:urn:v1:LUDO42:draw:3:$hex", "LUDO42", "draw", "3"))
        assertNull(GameContact.urn("ludovive:urn:v1:LUDO42:draw:4:$hex", "LUDO42", "draw", "3"))
        val urn = JSONObject("{type:urn,sessionCode:LUDO42,actionId:draw,context:'3',proof:'$hex'}")
        // The same urn is also accepted as JSON after a "LUDOVIVE:" prefix. org.json reads the
        // unquoted keys leniently.
        assertEquals(hex, GameContact.urn("LUDOVIVE:$urn", "LUDO42", "draw", "3"))
        val options = listOf(Choice("p-carol", "Carol"))
        val target = JSONObject("{type:target,sessionCode:LUDO42,participantId:p-carol}")
        assertEquals("p-carol", GameContact.target("LUDOVIVE:$target", "LUDO42", options))
        // A participant missing from the options gives null.
        assertNull(GameContact.target(target.put("participantId", "p-dave").toString(), "LUDO42", options))
        // contactCode needs the expected proof id; p8 against p7 is refused.
        assertEquals("042913", contactCode("ludovive:contact:v1:LUDO42:p7:042913", "LUDO42", "p7"))
        assertNull(contactCode("ludovive:contact:v1:LUDO42:p8:042913", "LUDO42", "p7"))
        assertEquals("042913", contactCode("{type:contact,sessionCode:LUDO42,proofId:p7,code:'042913'}", "LUDO42", "p7"))
        // The five-digit code is refused in the JSON form.
        assertNull(contactCode("{type:contact,sessionCode:LUDO42,proofId:p7,code:'04291'}", "LUDO42", "p7"))
    }

    @Test
    fun partnerRankingAndSignatures() {
        val ann = Partner("a".repeat(16), "p-ann", "Ann", setOf("qr"))
        val ben = Partner("b".repeat(16), "p-ben", "Ben", setOf("qr"))
        // Samples fall at 1000, 1300, 1600 and 1900 ms, ranked at time 2000.
        fun heard(peer: Partner, vararg rssi: Int) = rssi.mapIndexed { i, value -> RadioSample(peer.alias, value, 1_000L + i * 300) }
        fun rank(vararg samples: List<RadioSample>) = PartnerSelection.rank(listOf(ann, ben), samples.flatMap { it }, 2_000)
        // About 20 dB separates the two partners, so the louder one is chosen, with false in the
        // second field and both listed as visible.
        assertEquals(PartnerCandidates(ann, false, listOf(ann, ben)), rank(heard(ann, -50, -52, -48, -51), heard(ben, -70, -72, -71, -69)))
        // A 5 dB gap is too close: nothing is chosen, the second field is true, and both stay
        // visible.
        assertEquals(PartnerCandidates(null, true, listOf(ann, ben)), rank(heard(ann, -50, -50, -50, -50), heard(ben, -55, -55, -55, -55)))
        // The partner with only three samples, the last at 1600 ms, is left out of visible despite
        // the stronger signal. The other partner is listed but not chosen.
        assertEquals(PartnerCandidates(visible = listOf(ann)), rank(heard(ann, -65, -65, -65, -65), heard(ben, -40, -40, -40)))
        // The peer colon form selects the partner by alias.
        assertEquals(ann, PartnerSelection.explicitTarget("ludovive:peer:v1:LUDO42:${ann.alias}", "LUDO42", listOf(ann, ben)))
        val signature = JSONObject().put("type", "target").put("sessionCode", "LUDO42").put("participantId", "p-ben").put("alias", ben.alias)
        assertEquals(ben, PartnerSelection.explicitTarget("LUDOVIVE:$signature", "LUDO42", listOf(ann, ben)))
        // The alias of one partner paired with another's participantId gives null.
        assertNull(PartnerSelection.explicitTarget(signature.put("alias", ann.alias).toString(), "LUDO42", listOf(ann, ben)))
    }

    @Test
    fun flipGateFiresOnceAfterFaceUpThenDown() {
        val startedDown = FlipGate()
        // A gate that starts face down never fires, however long it stays down.
        assertFalse(startedDown.sample(-1f, 0) || startedDown.sample(-1f, 1_000))
        val gate = FlipGate()
        // Face down from 100 to 400 ms, a 300 ms hold, does not fire. The 0f sample at 450 breaks
        // the hold, and a new one starts at 500.
        assertFalse(gate.sample(1f, 0) || gate.sample(-1f, 100) || gate.sample(-1f, 400) || gate.sample(0f, 450) || gate.sample(-1f, 500))
        // Fires at 900, after 400 ms face down.
        assertTrue(gate.sample(-1f, 900))
        // Once fired, it stays silent even after a new face-up then face-down cycle lasting 900
        // ms.
        assertFalse(gate.sample(1f, 1_000) || gate.sample(-1f, 1_100) || gate.sample(-1f, 2_000))
    }
}
