package fr.evbeno.ludovive.play

import org.json.JSONObject

/** Keeps one JSON object: read gives an empty object when nothing is stored. */
interface GameStorage {
    fun read(): JSONObject
    fun write(value: JSONObject)
    fun clear()
}
