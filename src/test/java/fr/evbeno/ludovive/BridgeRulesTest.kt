package fr.evbeno.ludovive

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeRulesTest {
    private val s = "https://partie-publique.example"

    @Test fun safeUrlRebuildsOnlyKnownPagesOfTheServer() {
        assertEquals(
            listOf("$s/kit?code=AB12", "$s/?join=LUDO42", "$s/", "$s/atelier", null, null, null, null, null, null),
            listOf("$s/kit?code=ab12&token=t#x", "$s/?join=ludo42", "$s/?join=no!", "$s/atelier?x=1", "$s/kit", "$s/play?code=A1",
                "$s/kit/", "http://partie-publique.example/", "https://autre.example/", null).map { SessionNavigation.safeUrl(it, s) },
        )
    }

    @Test fun sameLocationComparesTheCodeOnlyOnGamePages() {
        assertEquals(
            listOf(true, false, true, false, false),
            listOf("$s/kit?code=AB12" to "$s/kit?code=AB12&x=1", "$s/play?code=AB12" to "$s/play?code=CD34", "$s/?join=X" to "$s/?join=Y",
                "$s/play" to "http://partie-publique.example/play", "$s/kit" to "$s/play").map { (a, b) -> PageReadiness.sameLocation(a, b) },
        )
    }

    @Test fun bridgeUpdatesDropRepeatsUntilRenewalOrReset() {
        val u = NativeBridgeUpdates(30_000)
        assertEquals(
            listOf(true, false, true, true, true, false, true, false),
            listOf(u.acceptIdentity("a", 1_000), u.acceptIdentity("a", 20_000), u.acceptIdentity("a", 31_000), u.acceptIdentity("b", 31_000),
                u.acceptReceive("a", 31_000), u.acceptReceive("a", 60_999), u.acceptPeers(2), u.acceptPeers(2)),
        )
        u.reset()
        assertEquals(listOf(true, true, true), listOf(u.acceptIdentity("b", 31_001), u.acceptReceive("a", 31_001), u.acceptPeers(2)))
    }
}
