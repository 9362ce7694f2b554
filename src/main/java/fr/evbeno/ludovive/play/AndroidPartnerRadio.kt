/*
 * Implements PartnerRadio over Bluetooth LE by advertising the local alias as service data under
 * one fixed UUID while scanning for that same UUID, and passes each peer's alias back as hex along
 * with its signal strength. capabilities reports the pairing channels that can be used right now.
 * start always calls stop first, so only one advertise and scan pair is active at a time. Failures
 * reach the error callback as user-facing text instead of being thrown.
 */
package fr.evbeno.ludovive.play

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.nfc.NfcAdapter
import android.os.ParcelUuid
import java.util.UUID

class AndroidPartnerRadio(private val context: Context) : PartnerRadio {
    /**
     * Null when the device offers no Bluetooth service, so every use below checks it.
     */
    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    private var advertising: AdvertiseCallback? = null
    private var scanning: ScanCallback? = null
    /**
     * Used to advertise, to filter the scan and to read service data, so peers only find each
     * other when they share this value.
     */
    internal val uuid = ParcelUuid(UUID.fromString("e4849d64-d72e-4fca-a24c-4bd45e30bdf0"))
    override fun capabilities(): List<String> = buildList {
        add("qr")
        // runCatching turns any exception from the adapter query, such as a permission failure,
        // into false. "qr" is always listed.
        if (runCatching { adapter != null && adapter.isEnabled && adapter.bluetoothLeAdvertiser != null }.getOrDefault(false)) add("ble")
        if (runCatching { val nfc = NfcAdapter.getDefaultAdapter(context); nfc != null && nfc.isEnabled }.getOrDefault(false)) add("nfc")
    }
    // Advertises the 16-hex-digit alias as 8 bytes of service data and reports peers seen with their RSSI.
    @SuppressLint("MissingPermission")
    override fun start(alias: String, sample: (String, Int) -> Unit, error: (String) -> Unit) {
        // A malformed alias, including one with uppercase digits, returns without calling error,
        // after any earlier session has been stopped.
        stop(); if (!Regex("[0-9a-f]{16}").matches(alias)) return
        try {
            if (adapter?.isEnabled != true) return error("Bluetooth désactivé · NFC ou QR disponibles")
            val advertiser = adapter.bluetoothLeAdvertiser
            val scanner = adapter.bluetoothLeScanner
            if (advertiser == null || scanner == null) return error("Détection indisponible · utilisez NFC ou QR")
            advertising = object : AdvertiseCallback() { override fun onStartFailure(errorCode: Int) = error("Annonce Bluetooth indisponible · utilisez le QR") }
            scanning = object : ScanCallback() {
                override fun onScanFailed(errorCode: Int) = error("Recherche Bluetooth indisponible · utilisez le QR")
                override fun onScanResult(callbackType: Int, result: ScanResult) { val data = result.scanRecord?.getServiceData(uuid) ?: return; if (data.size == 8) sample(data.joinToString("") { "%02x".format(it) }, result.rssi) }
            }
            val settings = AdvertiseSettings.Builder().setConnectable(false).setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW).build()
            // Each pair of hex digits becomes one byte, for example "ff" → 255 → -1, so 16 digits
            // give 8 bytes.
            val data = AdvertiseData.Builder().addServiceData(uuid, alias.chunked(2).map { it.toInt(16).toByte() }.toByteArray()).build()
            advertiser.startAdvertising(settings, data, advertising)
            scanner.startScan(listOf(ScanFilter.Builder().setServiceData(uuid, ByteArray(0)).build()), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanning)
        } catch (_: SecurityException) { stop(); error("Autorisation Bluetooth requise · NFC ou QR disponibles") } catch (_: Exception) { stop(); error("Bluetooth indisponible · NFC ou QR disponibles") }
    }
    /**
     * Each stop is wrapped separately so that a failure to stop advertising still lets scanning
     * stop. Both fields are cleared either way.
     */
    @SuppressLint("MissingPermission") override fun stop() { runCatching { advertising?.let { adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) } }; runCatching { scanning?.let { adapter?.bluetoothLeScanner?.stopScan(it) } }; advertising = null; scanning = null }
}
