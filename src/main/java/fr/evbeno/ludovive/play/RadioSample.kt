/*
 * One signal-strength reading for an alias, taken at a time in milliseconds.
 */
package fr.evbeno.ludovive.play

data class RadioSample(val alias:String, val rssi:Int, val at:Long)
