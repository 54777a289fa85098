// Stand-in for Firebase Performance (not rebuilt): traces only log what they receive.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {

    fun newTrace(traceName: String) = Trace(traceName)

    companion object {
        private val shared by lazy { FirebasePerformance() }

        @JvmStatic
        fun getInstance() = shared
    }
}
