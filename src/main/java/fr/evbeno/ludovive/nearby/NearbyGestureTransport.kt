/*
 * Contract for sending gesture events between devices in a session. Callers start advertising and
 * discovery with a session code, register peer and gesture handlers, send events to a peer by
 * device id, and end it all with stop.
 */
package fr.evbeno.ludovive.nearby

import fr.evbeno.ludovive.gesture.CanonicalGestureEvent

interface NearbyGestureTransport {
    fun startAdvertising(sessionCode: String, localDeviceId: String)
    fun startDiscovery(sessionCode: String)
    fun onPeersChanged(handler: (List<NearbyPeerState>) -> Unit)
    fun onGestureReceived(handler: (CanonicalGestureEvent) -> Unit)
    fun sendGesture(peerDeviceId: String, event: CanonicalGestureEvent)
    fun stop()
}
