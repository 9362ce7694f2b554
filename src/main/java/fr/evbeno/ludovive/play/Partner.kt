package fr.evbeno.ludovive.play

/** A present player as the partner service lists it: radio alias, participant id, name. */
data class Partner(val alias: String, val id: String, val name: String, val capabilities: Set<String>)
