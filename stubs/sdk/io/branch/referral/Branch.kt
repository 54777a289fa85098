// Stand-in for the Branch attribution SDK (not rebuilt): a session hands the link's query parameters to the listener, and the next session without a link gets them once.
package io.branch.referral

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import org.json.JSONObject

class Branch private constructor() {

    fun interface BranchReferralInitListener {
        fun onInitFinished(referringParams: JSONObject?, error: BranchError?)
    }

    class InitSessionBuilder internal constructor(private val activity: Activity) {
        private var callback: BranchReferralInitListener? = null
        private var data: Uri? = null

        fun withCallback(callback: BranchReferralInitListener?) = apply { this.callback = callback }

        fun withData(data: Uri?) = apply { this.data = data }

        /**
         * The link data is the given Uri's query parameters. Without a link, the last link's
         * parameters are handed on once, as the session's latest referring parameters; then it is
         * empty.
         */
        fun init() {
            // Unlike the SDK, which resolves links through its servers and reads the activity's
            // intent when no Uri is given, the params here are only the given Uri's query
            // parameters.
            val params = latestParams?.takeIf { data == null } ?: JSONObject()
            data?.let { uri -> uri.queryParameterNames.forEach { params.put(it, uri.getQueryParameter(it)) } }
            latestParams = params.takeIf { data != null }
            Log.d(TAG, "init ${activity.localClassName} link=$data params=$params")
            callback?.onInitFinished(params, null)
        }
    }

    companion object {
        private const val TAG = "Branch"
        private val instance by lazy { Branch() }
        private var latestParams: JSONObject? = null

        @JvmStatic
        fun getAutoInstance(context: Context): Branch {
            Log.d(TAG, "getAutoInstance ${context.packageName}")
            return instance
        }

        @JvmStatic
        fun sessionBuilder(activity: Activity) = InitSessionBuilder(activity)
    }
}

class BranchError(val message: String, val errorCode: Int)
