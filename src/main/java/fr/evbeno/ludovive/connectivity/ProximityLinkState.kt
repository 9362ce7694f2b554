/*
 * Link states, each with its string form in wireValue.
 */
package fr.evbeno.ludovive.connectivity

enum class ProximityLinkState(val wireValue: String) {
    Unavailable("unavailable"),
    Searching("searching"),
    Connected("connected"),
    Contact("contact")
}
