// Stand-in for Firebase Performance's URLConnection wrapper (not rebuilt): returns the connection as it is.
package com.google.firebase.perf.network

object FirebasePerfUrlConnection {
    @JvmStatic
    fun instrument(connection: Any): Any = connection
}
