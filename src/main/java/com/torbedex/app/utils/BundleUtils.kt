/*
 * Copies the top-level entries of a JSONObject into an Android Bundle, choosing the typed put
 * method from each value's runtime class name.
 */
package com.torbedex.app.utils

import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

object BundleUtils {
    fun convertJsonToBundle(json: JSONObject): Bundle {
        val bundle = Bundle()
        try {
            val iterator: Iterator<*> = json.keys()
            while (iterator.hasNext()) {
                val key = iterator.next() as String
                val value = json[key]
                // Nested JSONObject values are dropped, and any type not listed is stored as a
                // string holding its class name; for example, {"n":1,"s":"x","a":[1]} gives int
                // n=1, string s="x" and string a="JSONArray".
                when (value.javaClass.simpleName) {
                    "Integer" -> bundle.putInt(key, value as Int)
                    "JSONObject" -> {
                    }
                    "Double" -> bundle.putDouble(key, value as Double)
                    "Float" -> bundle.putFloat(key, value as Float)
                    "String" -> bundle.putString(key, value as String)
                    "Boolean" -> bundle.putBoolean(key, value as Boolean)
                    "Long" -> bundle.putLong(key, value as Long)
                    else -> bundle.putString(key, value.javaClass.simpleName)
                }
            }
        } catch (e: JSONException) {
            // The exception is printed, and the bundle is still returned with whatever entries
            // were copied before it.
            e.printStackTrace()
        }
        return bundle
    }
}
