/*
 * Proximity values, each with the lowercase string used in JSON.
 */
package fr.evbeno.ludovive.gesture

enum class GestureProximity(val wireValue: String) {
    Unknown("unknown"),
    Near("near"),
    Far("far"),
}
