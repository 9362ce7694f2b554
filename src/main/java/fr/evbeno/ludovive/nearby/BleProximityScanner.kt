/*
 * Advertises this device's id over Bluetooth LE and scans for other devices advertising under the
 * same service UUID, passing each decoded peer to a callback. start stores the callback, turns the
 * id into 16 raw bytes and puts them in the advertisement's service data. The scan callback reads
 * those bytes back into an id. stop must receive the same callback objects that start registered,
 * so they are held as fields.
 */
package fr.evbeno.ludovive.nearby

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid

import java.nio.ByteBuffer
import java.util.UUID

class BleProximityScanner(context: Context) {
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val serviceUuid = ParcelUuid(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
    /**
     * Starts as a no-op; start replaces it, and the scan callback reads it on every result.
     */
    private var handler: (NearbyPeerState) -> Unit = {}

    fun start(localDeviceId: String, onPeer: (NearbyPeerState) -> Unit) {
        handler = onPeer
        // An id that is not a valid UUID string returns here, so nothing is advertised or scanned,
        // but the handler has already been replaced.
        val localBytes = encodeDeviceId(localDeviceId) ?: return
        val settings = AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(false).build()
        val data = AdvertiseData.Builder().addServiceUuid(serviceUuid).addServiceData(serviceUuid, localBytes).build()
        adapter.bluetoothLeAdvertiser?.startAdvertising(settings, data, advertiseCallback)
        adapter.bluetoothLeScanner?.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(serviceUuid).build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback
        )
    }

    fun stop() {
        adapter.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        adapter.bluetoothLeScanner?.stopScan(scanCallback)
    }

    private val advertiseCallback = object : AdvertiseCallback() {}
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results without service data for this UUID are ignored, even though the scan filter
            // already matches on it.
            val value = result.scanRecord?.getServiceData(serviceUuid) ?: return
            val deviceId = decodeDeviceId(value) ?: return
            handler(NearbyPeerState(deviceId, false, false, result.rssi, false))
        }
    }

    // Device ids are UUIDs, advertised as their 16 raw bytes
    private fun encodeDeviceId(value: String): ByteArray? = runCatching {
        val uuid = UUID.fromString(value)
        // Writes the high then the low 64 bits big-endian; decodeDeviceId reads them back in the
        // same order.
        ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
    }.getOrNull()

    private fun decodeDeviceId(value: ByteArray): String? {
        // Any length other than 16 is rejected before the two 8-byte reads, which would otherwise
        // fail on short data.
        if (value.size != 16) return null
        val buffer = ByteBuffer.wrap(value)
        return UUID(buffer.long, buffer.long).toString()
    }
}
