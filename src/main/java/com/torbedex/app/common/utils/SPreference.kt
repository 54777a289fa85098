package com.torbedex.app.common.utils

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * SharedPreferences property delegate: reads give the stored value or the default, writes store
 * the value. The file is set up once with SPreference.instance.init(application).
 */
class SPreference<T>(private val name: String, private val default: T) : ReadWriteProperty<Any?, T> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(preferences) {
        when (default) {
            is Int -> getInt(name, default)
            is Long -> getLong(name, default)
            is Boolean -> getBoolean(name, default)
            is Float -> getFloat(name, default)
            else -> getString(name, default?.toString())
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        with(preferences.edit()) {
            when (value) {
                is Int -> putInt(name, value)
                is Long -> putLong(name, value)
                is Boolean -> putBoolean(name, value)
                is Float -> putFloat(name, value)
                else -> putString(name, value?.toString())
            }
        }.apply()
    }

    companion object {
        private lateinit var preferences: SharedPreferences

        val instance = this

        fun init(context: Context) {
            preferences = context.getSharedPreferences("SPreference", Context.MODE_PRIVATE)
        }
    }
}
