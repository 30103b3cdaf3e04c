package com.lanlerix.local

import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Reads a complete Fronius Solar API reply body as UTF-8 JSON into plain maps, lists and values. */
object FroniusDigest {
    fun digest(body: ByteArray): Map<String, Any?> {
        // newDecoder reports malformed UTF-8 instead of replacing it.
        val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString()
        val tokener = JSONTokener(text)
        val root = tokener.nextValue()
        require(root is JSONObject && tokener.nextClean() == 0.toChar())
        @Suppress("UNCHECKED_CAST")
        return convert(root) as Map<String, Any?>
    }

    private fun convert(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
        is String, is Number, is Boolean -> value
        else -> throw IllegalArgumentException()
    }
}
