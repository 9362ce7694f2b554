/*
 * Checks three pure rules with fixed inputs: which URLs SessionNavigation.safeUrl rebuilds, when
 * PageReadiness.sameLocation treats two pages as one, and which repeated bridge updates
 * NativeBridgeUpdates lets through.
 */
package fr.evbeno.ludovive

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeRulesTest {
    private val site = "https://partie-publique.example"

    /**
     * Codes are upper-cased and every other parameter and fragment is dropped. A join code with a
     * stray character falls back to the site root. A page without a valid code, a trailing slash,
     * plain http or another host all give null.
     */
    @Test fun safeUrlRebuildsOnlyKnownPagesOfTheServer() {
        assertEquals(
            listOf("$site/kit?code=AB12", "$site/?join=LUDO42", "$site/", "$site/atelier", null, null, null, null, null, null),
            listOf("$site/kit?code=ab12&token=t#x", "$site/?join=ludo42", "$site/?join=no!", "$site/atelier?x=1", "$site/kit", "$site/play?code=A1",
                "$site/kit/", "http://partie-publique.example/", "https://autre.example/", null).map { SessionNavigation.safeUrl(it, site) },
        )
    }

    /**
     * Query codes count only on /kit and /play: two roots with different join codes still match,
     * while a scheme change or a different page does not.
     */
    @Test fun sameLocationComparesTheCodeOnlyOnGamePages() {
        assertEquals(
            listOf(true, false, true, false, false),
            listOf("$site/kit?code=AB12" to "$site/kit?code=AB12&x=1", "$site/play?code=AB12" to "$site/play?code=CD34", "$site/?join=X" to "$site/?join=Y",
                "$site/play" to "http://partie-publique.example/play", "$site/kit" to "$site/play").map { (a, b) -> PageReadiness.sameLocation(a, b) },
        )
    }

    @Test fun bridgeUpdatesDropRepeatsUntilRenewalOrReset() {
        // With a 30 000 ms window, an identity "a" accepted at 1 000 is dropped at 20 000 but
        // accepted again at 31 000. A receive accepted at 31 000 is still dropped at 60 999, one
        // millisecond short. A repeated peer count has no window and is dropped every time.
        val updates = NativeBridgeUpdates(30_000)
        assertEquals(
            listOf(true, false, true, true, true, false, true, false),
            listOf(updates.acceptIdentity("a", 1_000), updates.acceptIdentity("a", 20_000), updates.acceptIdentity("a", 31_000), updates.acceptIdentity("b", 31_000),
                updates.acceptReceive("a", 31_000), updates.acceptReceive("a", 60_999), updates.acceptPeers(2), updates.acceptPeers(2)),
        )
        // After reset the same values pass again, so no earlier identity, receive or count
        // survives it.
        updates.reset()
        assertEquals(listOf(true, true, true), listOf(updates.acceptIdentity("b", 31_001), updates.acceptReceive("a", 31_001), updates.acceptPeers(2)))
    }
}
