/*
 * Outcome of ranking nearby partners: a suggestion, an ambiguity flag and the visible peers.
 */
package fr.evbeno.ludovive.play

data class PartnerCandidates(val suggested: Partner? = null, val ambiguous: Boolean = false, val visible: List<Partner> = emptyList())
