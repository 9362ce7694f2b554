package fr.evbeno.ludovive.play

/** One option of a GameInput: the id sent to the server and the label shown. */
data class Choice(val id: String, val label: String)
