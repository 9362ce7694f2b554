package fr.evbeno.ludovive.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

/**
 * Presents this phone to a reader: answers a SELECT of [AID] with the transmitted data, else the
 * unexpired contact handoff, else the unexpired public identity, else the device id, all read from
 * the "ludovive-device" preferences, as UTF-8 text followed by 90 00.
 */
class ContactCardService : HostApduService() {
    override fun processCommandApdu(apdu: ByteArray, extras: Bundle?): ByteArray {
        if (apdu.size < 2 || apdu[1] != 0xA4.toByte()) return UNKNOWN
        if (apdu.size < SELECT.size - 1 || !apdu.copyOf(SELECT.size - 1).contentEquals(SELECT.copyOf(SELECT.size - 1))) return NOT_FOUND
        val device = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val presented = device.getString(TRANSMIT, null)?.takeIf { it.isNotEmpty() }
            ?: device.getString("contact", null)?.takeIf { device.getLong("contactExpiresAt", 0) > now }
            ?: device.getString("publicIdentity", null)?.takeIf { device.getLong("identityExpiresAt", 0) > now }
            ?: device.getString("deviceId", null)
            ?: return NOT_FOUND
        return presented.toByteArray(Charsets.UTF_8) + OK
    }

    override fun onDeactivated(reason: Int) = Unit

    companion object {
        const val PREFERENCES = "ludovive-device"
        const val TRANSMIT = "transmit"
        private val AID = byteArrayOf(0xF0.toByte(), 0x4C, 0x55, 0x44, 0x4F, 0x56, 0x49, 0x56, 0x45)
        /** SELECT by name of [AID], with Le 00. */
        val SELECT = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID + 0x00
        val OK = byteArrayOf(0x90.toByte(), 0x00)
        private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        private val UNKNOWN = byteArrayOf(0x6D, 0x00)
    }
}
