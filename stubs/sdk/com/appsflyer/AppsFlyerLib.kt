// Stand-in for the AppsFlyer attribution SDK (not rebuilt): logs what it receives.
package com.appsflyer

import android.content.Context
import android.util.Log
import com.appsflyer.attribution.AppsFlyerRequestListener

class AppsFlyerLib private constructor() {

    fun init(devKey: String, conversionListener: Any?, context: Context): AppsFlyerLib {
        Log.d(TAG, "init $devKey")
        return this
    }

    fun setDebugLog(debug: Boolean) {
        Log.d(TAG, "setDebugLog $debug")
    }

    /**
     * Never calls the listener; the AppsFlyer SDK reports success or failure to it.
     */
    fun start(context: Context, devKey: String, listener: AppsFlyerRequestListener) {
        Log.d(TAG, "start $devKey")
    }

    fun logEvent(context: Context, eventName: String?, eventValues: Map<String, Any>?) {
        Log.d(TAG, "logEvent $eventName $eventValues")
    }

    companion object {
        private const val TAG = "AppsFlyer"
        private val shared by lazy { AppsFlyerLib() }

        @JvmStatic
        fun getInstance() = shared
    }
}
