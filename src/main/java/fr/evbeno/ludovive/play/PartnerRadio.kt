/*
 * Contract for starting and stopping a radio feed that reports samples or errors; the default
 * capability list is just qr.
 */
package fr.evbeno.ludovive.play

interface PartnerRadio {
    fun capabilities(): List<String> = listOf("qr")
    fun start(alias:String, sample:(String,Int)->Unit, error:(String)->Unit)
    fun stop()
}
