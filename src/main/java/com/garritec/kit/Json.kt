/*
 * The JSON that Deed and Mind read and write, done by Android's org.json. Objects come back as
 * maps, arrays as lists and every number as a Double, the one numeric type Deed.str reads.
 */
package com.garritec.kit

import org.json.JSONArray
import org.json.JSONObject

/** JSON text to maps and back. */
object Json {

    /** The object that [s] holds, or null when [s] is not one. */
    fun obj(s: String): Map<String, Any?>? =
        try { plain(JSONObject(s)) as Map<String, Any?> } catch (e: Exception) { null }

    /** [m] as JSON text; nested maps and lists are written too. */
    fun write(m: Map<String, Any?>): String = JSONObject(m).toString()

    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        is Number -> v.toDouble()
        JSONObject.NULL -> null
        else -> v
    }
}
