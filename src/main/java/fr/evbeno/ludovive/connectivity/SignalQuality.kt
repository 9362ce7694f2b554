package fr.evbeno.ludovive.connectivity

object SignalQuality {
    fun wifiLevel(rssiDbm: Int): Int = when {
        rssiDbm >= -55 -> 4
        rssiDbm >= -67 -> 3
        rssiDbm >= -75 -> 2
        rssiDbm >= -85 -> 1
        else -> 0
    }

    /**
     * Un contact confirmé prime sur le RSSI ; sans RSSI, la proximité est inconnue.
     */
    fun bluetoothProximity(rssiDbm: Int?, contactConfirmed: Boolean = false): ProximityQuality = when {
        contactConfirmed -> ProximityQuality.Contact
        rssiDbm == null -> ProximityQuality.Unknown
        rssiDbm >= -60 -> ProximityQuality.VeryNear
        rssiDbm >= -75 -> ProximityQuality.Near
        else -> ProximityQuality.Edge
    }
}
