/*
 * The four states a PendingProximityEvent can hold in its state field.
 */
package fr.evbeno.ludovive.connectivity

enum class PendingEventState {
    LocalOnly,
    MirroredToPeer,
    Committed,
    Rejected
}
