package fr.evbeno.ludovive.gesture

/**
 * How an event reached this phone. The wire values are matched exactly on decode.
 */
enum class GestureTransport(val wireValue: String) {
    NearbyConnections("nearby-connections"),
    Sensors("sensors"),
}
