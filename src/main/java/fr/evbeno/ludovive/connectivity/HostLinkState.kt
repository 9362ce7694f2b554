package fr.evbeno.ludovive.connectivity

/** The state of the link to the host. */
enum class HostLinkState {
    Connecting,

    Online,

    Fragile,

    Reconnecting,

    Offline,
}
