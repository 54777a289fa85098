// Stand-in for a Firebase Performance trace (not rebuilt): logs what it receives.
package com.google.firebase.perf.metrics

import android.util.Log

class Trace(private val name: String) {

    fun start() {
        Log.d(TAG, "start $name")
    }

    fun stop() {
        Log.d(TAG, "stop $name")
    }

    fun putAttribute(attribute: String, value: String) {
        Log.d(TAG, "$name $attribute=$value")
    }

    private companion object {
        const val TAG = "FirebasePerformance"
    }
}
