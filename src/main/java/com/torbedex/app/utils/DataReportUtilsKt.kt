package com.torbedex.app.utils

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun JSONObject.toMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    keys().forEach {
        val value = get(it)
        // Nested objects become maps recursively; arrays and JSONObject.NULL stay as they are.
        map[it] = when (value) {
            is JSONObject -> value.toMap()
            else -> value
        }
    }
    return map
}
