// Stand-in for Firebase Remote Config (not rebuilt): holds only the values a test's or run's own call sets.
package com.google.firebase.remoteconfig

import android.util.Log
import com.google.android.gms.tasks.Task

class FirebaseRemoteConfig private constructor() {

    private val values = mutableMapOf<String, String>()

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        defaults.forEach { (key, value) -> values[key] = value.toString() }
        return Task(true, null)
    }

    /** There is no remote side: the fetch succeeds and activates the values already set. */
    fun fetchAndActivate(): Task<Boolean> {
        Log.d(TAG, "fetchAndActivate ${values.keys}")
        // This is always true, whereas the library gives false when no new values were fetched and
        // activated.
        return Task(true, true)
    }

    fun getString(key: String): String = values[key] ?: ""

    companion object {
        private const val TAG = "FirebaseRemoteConfig"
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance() = shared
    }
}
