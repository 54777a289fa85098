/*
 * Every delegate reads and writes one shared preferences file, keyed by the name it was given.
 * init must therefore run before any delegated property is read or written, or the lateinit field
 * throws.
 */
package com.torbedex.app.common.utils

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * SharedPreferences property delegate: reads give the stored value or the default, writes store
 * the value. The file is set up once with SPreference.instance.init(application).
 */
class SPreference(private val name: String, private val default: String) : ReadWriteProperty<Any?, String> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): String =
        preferences.getString(name, default) ?: default

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        preferences.edit().putString(name, value).apply()
    }

    companion object {
        private lateinit var preferences: SharedPreferences

        /**
         * This is the companion itself, so instance.init and init are the same call.
         */
        val instance = this

        fun init(context: Context) {
            preferences = context.getSharedPreferences("SPreference", Context.MODE_PRIVATE)
        }
    }
}
