/*
 * Checks ServerEndpoint, ConnectionSnapshot and SignalQuality with plain JVM calls and no Android
 * runtime. Most assertions map a whole table of inputs through one function and compare the result
 * list in a single assertEquals. A failing case therefore shows up as a mismatch at its position
 * in the list.
 */
package fr.evbeno.ludovive.connectivity

import fr.evbeno.ludovive.connectivity.LinkTransport.Wifi
import fr.evbeno.ludovive.connectivity.ProximityQuality.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ConnectionRulesTest {
    @Test fun serverEndpointKeepsOnlyThePublicSiteOrAPrivateLanServer() {
        assertEquals("http://10.0.0.5:3333", ServerEndpoint.normalize(" 10.0.0.5:3333/ "))
        // A blank value, a non-http scheme, a query or a fragment each make normalize throw
        // IllegalArgumentException.
        listOf(" ", "ftp://h", "http://h/?q=1", "http://h/#f").forEach { bad ->
            assertThrows(IllegalArgumentException::class.java) { ServerEndpoint.normalize(bad) }
        }
        // Private ranges are accepted over plain http with or without a port: 10.x, 172.16 to
        // 172.31, and 192.168.x.
        val lan = listOf("http://10.1.2.3:1", "http://172.16.0.1", "http://172.31.9.9", "http://192.168.0.9:8")
        // Rejected here: https, 172.32 just past the private block, a public address, any path,
        // loopback, and a host name.
        val outside = listOf("https://10.1.2.3", "http://172.32.0.1", "http://203.0.113.5", "http://10.0.0.1/x", "http://127.0.0.1:80", "http://lan.example")
        assertEquals(lan.map { true } + outside.map { false }, (lan + outside).map(ServerEndpoint::isLocalLan))
        val public = ServerEndpoint.DEFAULT_URL
        assertEquals(
            listOf(public, public, "http://10.0.0.5:3333", public, public),
            listOf(public, null, "10.0.0.5:3333", "https://autre.example", "http://192.168.1.6:8333").map(ServerEndpoint::restored),
        )
    }

    @Test fun snapshotRejectsOutOfRangeReadingsAndLeavesUnknownOnesOutOfTheHeartbeat() {
        val online = HostLinkState.Online
        // Each out-of-range reading throws when the snapshot is built: a negative round trip or
        // count, a positive RSSI, or signal level 5.
        listOf<() -> Unit>(
            { ConnectionSnapshot(online, Wifi, roundTripMs = -1) }, { ConnectionSnapshot(online, Wifi, wifiRssiDbm = 1) },
            { ConnectionSnapshot(online, Wifi, signalLevel = 5) }, { ConnectionSnapshot(online, Wifi, nearbyPeerCount = -1) },
            { ConnectionSnapshot(online, Wifi, queuedEventCount = -1) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        // Readings left null, such as roundTripMs and signalLevel, are absent from the map, and
        // the Fragile link state is not part of it either. The default nearbyPeerCount shows up as
        // 0 and the proximity state as "unavailable".
        assertEquals(
            mapOf("transport" to "wifi-aware", "wifiRssiDbm" to -127, "nearbyPeerCount" to 0, "queuedEventCount" to 2, "proximityState" to "unavailable"),
            ConnectionSnapshot(HostLinkState.Fragile, LinkTransport.WifiAware, wifiRssiDbm = -127, queuedEventCount = 2).heartbeatLink(),
        )
    }

    @Test fun signalQualityGradesWifiAndBluetooth() {
        // Wi-Fi steps: -55 gives 4, -56 to -67 give 3, -75 gives 2, -85 gives 1 and -86 drops to
        // 0.
        assertEquals(listOf(4, 3, 3, 2, 1, 0), listOf(-55, -56, -67, -75, -85, -86).map(SignalQuality::wifiLevel))
        // Contact wins over a weak -90 reading, and a null RSSI without contact is Unknown. The
        // -75 and -76 pair marks where Near ends and Edge begins.
        assertEquals(
            listOf(Contact, Unknown, VeryNear, Near, Edge),
            listOf(-90 to true, null to false, -60 to false, -75 to false, -76 to false).map { (rssi, contact) -> SignalQuality.bluetoothProximity(rssi, contact) },
        )
    }
}
