/*
 * Five proximity levels, declared in order from Contact to Unknown.
 */
package fr.evbeno.ludovive.connectivity

enum class ProximityQuality {
    Contact,
    VeryNear,
    Near,
    Edge,
    Unknown
}
