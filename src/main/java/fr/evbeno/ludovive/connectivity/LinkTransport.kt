/*
 * Transport kinds for a link, each with its string form in wireValue.
 */
package fr.evbeno.ludovive.connectivity

enum class LinkTransport(val wireValue: String) {
    Wifi("wifi"),
    Hotspot("hotspot"),
    Nearby("nearby"),
    Bluetooth("bluetooth"),
    WifiAware("wifi-aware"),
    Unknown("unknown")
}
