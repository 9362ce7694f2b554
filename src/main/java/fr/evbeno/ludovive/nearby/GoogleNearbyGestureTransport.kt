/*
 * Connects devices in one session over Google Nearby Connections with the P2P_CLUSTER strategy and
 * carries gesture events between them as JSON byte payloads. Both advertising and discovery use a
 * service id built from the session code. When an endpoint is found, a connection is requested,
 * and every initiated connection is accepted. endpointsByDevice maps a device id, taken from the
 * endpoint name, to its endpoint id. peers holds only successful connections and is sent to the
 * peer handler after each change. localDeviceId is set only by startAdvertising, and discovery
 * uses it both to skip itself and as the name it sends.
 */
package fr.evbeno.ludovive.nearby

import android.content.Context

import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy

import fr.evbeno.ludovive.gesture.CanonicalGestureEvent
import fr.evbeno.ludovive.gesture.GestureJsonCodec

class GoogleNearbyGestureTransport(context: Context) : NearbyGestureTransport {
    private val client = Nearby.getConnectionsClient(context.applicationContext)
    private var sessionCode = ""
    private var localDeviceId = ""
    /**
     * Keyed by device id; callbacks that only get an endpoint id find the device by scanning the
     * values linearly.
     */
    private val endpointsByDevice = mutableMapOf<String, String>()
    private val peers = mutableMapOf<String, NearbyPeerState>()
    private var peerHandler: (List<NearbyPeerState>) -> Unit = {}
    private var gestureHandler: (CanonicalGestureEvent) -> Unit = {}

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            val bytes = payload.asBytes() ?: return
            // Only byte payloads are handled; a payload that fails to decode is dropped silently.
            runCatching { GestureJsonCodec.decode(String(bytes)) }.onSuccess(gestureHandler)
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
    }

    private val connectionCallback = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            // Records the mapping for connections started by the other side as well, because
            // onConnectionResult can only find devices listed here.
            endpointsByDevice[info.endpointName] = endpointId
            client.acceptConnection(endpointId, payloadCallback)
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            val deviceId = endpointsByDevice.entries.firstOrNull { it.value == endpointId }?.key ?: return
            // On failure, both the mapping and any peer entry are removed, so a later rediscovery
            // starts clean.
            if (result.status.isSuccess) peers[deviceId] = NearbyPeerState(deviceId, true, false)
            else {
                endpointsByDevice.remove(deviceId)
                peers.remove(deviceId)
            }
            publishPeers()
        }

        override fun onDisconnected(endpointId: String) {
            val deviceId = endpointsByDevice.entries.firstOrNull { it.value == endpointId }?.key ?: return
            endpointsByDevice.remove(deviceId)
            peers.remove(deviceId)
            publishPeers()
        }
    }

    private val discoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // If startAdvertising has not run, localDeviceId is still empty, and only an endpoint
            // with an empty name would be skipped.
            if (info.endpointName == localDeviceId) return
            endpointsByDevice[info.endpointName] = endpointId
            client.requestConnection(localDeviceId, endpointId, connectionCallback)
        }

        override fun onEndpointLost(endpointId: String) {
            val deviceId = endpointsByDevice.entries.firstOrNull { it.value == endpointId }?.key ?: return
            endpointsByDevice.remove(deviceId)
            peers.remove(deviceId)
            publishPeers()
        }
    }

    /**
     * Uppercased so session codes match regardless of case, e.g. "ab12" gives
     * "fr.evbeno.ludovive.AB12".
     */
    private fun serviceId(session: String) = "fr.evbeno.ludovive.${session.uppercase()}"

    override fun startAdvertising(sessionCode: String, localDeviceId: String) {
        // Stored uppercased, so "ab12" and "AB12" join the same service.
        this.sessionCode = sessionCode.uppercase()
        this.localDeviceId = localDeviceId
        client.startAdvertising(localDeviceId, serviceId(this.sessionCode), connectionCallback, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
    }

    override fun startDiscovery(sessionCode: String) {
        this.sessionCode = sessionCode.uppercase()
        client.startDiscovery(serviceId(this.sessionCode), discoveryCallback, DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
    }

    override fun onPeersChanged(handler: (List<NearbyPeerState>) -> Unit) {
        peerHandler = handler
        // Publishes at once, so a newly registered handler gets the current list even if nothing
        // changes.
        publishPeers()
    }

    override fun onGestureReceived(handler: (CanonicalGestureEvent) -> Unit) {
        gestureHandler = handler
    }

    override fun sendGesture(peerDeviceId: String, event: CanonicalGestureEvent) {
        // Throws IllegalStateException when the device id has no endpoint mapping.
        val endpoint = endpointsByDevice[peerDeviceId] ?: error("Nearby peer is not connected: $peerDeviceId")
        client.sendPayload(endpoint, Payload.fromBytes(GestureJsonCodec.encode(event).toByteArray()))
    }

    override fun stop() {
        client.stopAdvertising()
        client.stopDiscovery()
        // Clearing local state and then publishing sends the handler an empty list.
        client.stopAllEndpoints()
        endpointsByDevice.clear()
        peers.clear()
        publishPeers()
    }

    private fun publishPeers() = peerHandler(peers.values.toList())
}
