// Stand-in for the Facebook SDK core (sign-in, not rebuilt): nobody is signed in unless a test's or run's own call sets a current access token.
package com.facebook

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject

object FacebookSdk {
    private var initialized = false
    private var applicationId: String? = null

    @JvmStatic
    fun isInitialized() = initialized

    @JvmStatic
    fun setApplicationId(applicationId: String?) {
        this.applicationId = applicationId
    }

    /**
     * This marks the SDK as initialized even when no application id has been set, whereas the SDK
     * throws a FacebookException without one.
     */
    @JvmStatic
    fun sdkInitialize(context: Context) {
        Log.d("FacebookSdk", "sdkInitialize $applicationId")
        initialized = true
    }
}

/** The signed-in account: its token, user id and the profile the /me request answers from. */
class AccessToken(val token: String, val applicationId: String, val userId: String, val profile: JSONObject = JSONObject()) {

    companion object {
        /**
         * The token is held only in memory, whereas the SDK restores its current token from
         * storage across launches.
         */
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken() = current

        @JvmStatic
        fun setCurrentAccessToken(accessToken: AccessToken?) {
            current = accessToken
        }
    }
}

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = object : CallbackManager {
            // This always returns false, whereas the SDK's manager returns true for a result that
            // a registered callback handles.
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
        }
    }
}

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)

    fun onCancel()

    fun onError(error: FacebookException)
}

open class FacebookException(message: String?) : RuntimeException(message)

class GraphResponse(val jsonObject: JSONObject?) {
    override fun toString() = "GraphResponse{$jsonObject}"
}

/** Answers /me on the main thread with the fields asked for, taken from the token's profile. */
class GraphRequest private constructor(private val accessToken: AccessToken?, private val callback: GraphJSONObjectCallback) {

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    var parameters = Bundle()

    fun executeAsync() {
        val signedIn = accessToken?.takeIf { it.token == AccessToken.getCurrentAccessToken()?.token }
        val me = signedIn?.let { token ->
            val fields = parameters.getString("fields")?.split(",") ?: token.profile.keys().asSequence().toList()
            JSONObject().put("id", token.userId).also { me ->
                fields.filter { token.profile.has(it) }.forEach { me.put(it, token.profile.get(it)) }
            }
        }
        Handler(Looper.getMainLooper()).post { callback.onCompleted(me, GraphResponse(me)) }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback) = GraphRequest(accessToken, callback)
    }
}
