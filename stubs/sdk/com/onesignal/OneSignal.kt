// Stand-in for the OneSignal push SDK (not rebuilt): logs what it receives.
package com.onesignal

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Each call only logs; the real SDK acts on it.
 */
object OneSignal {
    private const val TAG = "OneSignal"

    @JvmStatic
    fun initWithContext(context: Context) {
        Log.d(TAG, "initWithContext ${context.packageName}")
    }

    @JvmStatic
    fun setAppId(appId: String) {
        Log.d(TAG, "setAppId $appId")
    }

    @JvmStatic
    fun setExternalUserId(externalId: String) {
        Log.d(TAG, "setExternalUserId $externalId")
    }

    @JvmStatic
    fun sendTags(tags: JSONObject) {
        Log.d(TAG, "sendTags $tags")
    }
}
