// Stand-in for com.google.android.gms:play-services-nearby's connection API (the package is not
// served at any version): only the members GoogleNearbyGestureTransport calls. Each client is one
// endpoint of an in-process network; callbacks are delivered on the main looper, like the library.
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.Status

class Strategy private constructor() {
    companion object {
        /**
         * Only P2P_CLUSTER exists here; the library also offers P2P_STAR and P2P_POINT_TO_POINT.
         */
        @JvmField val P2P_CLUSTER = Strategy()
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = DiscoveryOptions(strategy)
    }
}

class Payload private constructor(private val bytes: ByteArray) {
    fun asBytes(): ByteArray? = bytes

    companion object {
        @JvmStatic fun fromBytes(bytes: ByteArray) = Payload(bytes)
    }
}

class PayloadTransferUpdate private constructor()
class ConnectionInfo(val endpointName: String)
class DiscoveredEndpointInfo(val endpointName: String)
class ConnectionResolution(val status: Status)

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

/** The advertisements, discoveries and connections of one application's clients. */
internal class ConnectionsNetwork {
    class Advert(val name: String, val serviceId: String, val strategy: Strategy, val callback: ConnectionLifecycleCallback)
    class Discovery(val serviceId: String, val strategy: Strategy, val callback: EndpointDiscoveryCallback)
    class Link(val sides: List<ConnectionsClient>) {
        val lifecycle = mutableMapOf<ConnectionsClient, ConnectionLifecycleCallback>()
        val payloads = mutableMapOf<ConnectionsClient, PayloadCallback>()
        var connected = false
        fun other(side: ConnectionsClient) = sides.first { it !== side }
    }

    val adverts = mutableMapOf<ConnectionsClient, Advert>()
    val discoveries = mutableMapOf<ConnectionsClient, Discovery>()
    val links = mutableListOf<Link>()
    var nextId = 0
    val main = Handler(Looper.getMainLooper())
}

/** One endpoint; its endpoint id, as its peers see it, is [id]. */
class ConnectionsClient internal constructor(private val network: ConnectionsNetwork) {
    internal val id = synchronized(network) { "%04X".format(++network.nextId) }

    /**
     * Unlike the library, whose client methods return a Task, these methods return nothing, so a
     * refused call is silent rather than a failed Task.
     */
    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions) = synchronized(network) {
        // A second start while advertising fails in the library (STATUS_ALREADY_ADVERTISING).
        if (this in network.adverts) return@synchronized
        val advert = ConnectionsNetwork.Advert(name, serviceId, options.strategy, callback)
        network.adverts[this] = advert
        network.discoveries.filter { (client, found) -> client !== this && found.serviceId == serviceId && found.strategy === options.strategy }
            .forEach { (_, found) -> post { found.callback.onEndpointFound(id, DiscoveredEndpointInfo(name)) } }
    }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions) = synchronized(network) {
        if (this in network.discoveries) return@synchronized
        network.discoveries[this] = ConnectionsNetwork.Discovery(serviceId, options.strategy, callback)
        network.adverts.filter { (client, found) -> client !== this && found.serviceId == serviceId && found.strategy === options.strategy }
            .forEach { (client, found) -> post { callback.onEndpointFound(client.id, DiscoveredEndpointInfo(found.name)) } }
    }

    /** Both sides get onConnectionInitiated; a request to a non-advertising or already linked endpoint fails, as in the library, with no callback. */
    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback) = synchronized(network) {
        val (target, advert) = network.adverts.entries.firstOrNull { it.key.id == endpointId } ?: return@synchronized
        if (target === this || link(endpointId) != null) return@synchronized
        val link = ConnectionsNetwork.Link(listOf(this, target))
        link.lifecycle[this] = callback
        link.lifecycle[target] = advert.callback
        network.links += link
        post { callback.onConnectionInitiated(endpointId, ConnectionInfo(advert.name)) }
        post { advert.callback.onConnectionInitiated(id, ConnectionInfo(name)) }
    }

    /** Once both sides accept, both get onConnectionResult with a success status. */
    fun acceptConnection(endpointId: String, callback: PayloadCallback) = synchronized(network) {
        val link = link(endpointId)?.takeIf { !it.connected } ?: return@synchronized
        link.payloads[this] = callback
        if (link.payloads.size < 2) return@synchronized
        link.connected = true
        link.sides.forEach { side ->
            val callbackOfSide = link.lifecycle.getValue(side)
            val peer = link.other(side).id
            post { callbackOfSide.onConnectionResult(peer, ConnectionResolution(Status.RESULT_SUCCESS)) }
        }
    }

    fun sendPayload(endpointId: String, payload: Payload) = synchronized(network) {
        val link = link(endpointId)?.takeIf { it.connected } ?: return@synchronized
        val receiver = link.payloads.getValue(link.other(this))
        // Only onPayloadReceived is delivered; the library also reports progress and completion
        // through onPayloadTransferUpdate, which this stub never calls.
        post { receiver.onPayloadReceived(id, payload) }
    }

    /**
     * Discoverers never get onEndpointLost here, whereas the library reports an endpoint that
     * stops advertising as lost.
     */
    fun stopAdvertising() = synchronized(network) { network.adverts.remove(this); Unit }

    fun stopDiscovery() = synchronized(network) { network.discoveries.remove(this); Unit }

    /** Ends every connection of this client; connected peers get onDisconnected. */
    fun stopAllEndpoints() = synchronized(network) {
        // Only links are dropped, so advertising and discovery go on, whereas the library's
        // stopAllEndpoints also stops both.
        network.links.filter { this in it.sides }.forEach { link ->
            network.links.remove(link)
            val peer = link.other(this)
            if (link.connected) link.lifecycle.getValue(peer).let { post { it.onDisconnected(id) } }
        }
    }

    private fun link(endpointId: String) =
        network.links.firstOrNull { link -> this in link.sides && link.other(this).id == endpointId }

    private fun post(action: () -> Unit) {
        network.main.post(action)
    }
}
