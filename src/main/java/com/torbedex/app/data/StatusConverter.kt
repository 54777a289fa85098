/*
 * Room converters that turn a LinkedHashMap of String to List<String> into Gson JSON text and
 * back.
 */
package com.torbedex.app.data

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class StatusConverter {
    @TypeConverter
    fun playersToString(list: LinkedHashMap<String, List<String>>): String = Gson().toJson(list)

    @TypeConverter
    fun stringToPlayers(value: String): LinkedHashMap<String, List<String>> {
        // The TypeToken keeps the full generic type, so Gson rebuilds a LinkedHashMap of string
        // lists in key order.
        val playersType = object : TypeToken<LinkedHashMap<String, List<String>>>() {}.type
        return Gson().fromJson(value, playersType)
    }
}
