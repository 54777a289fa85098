// Stand-in for the Facebook SDK's login (sign-in, not rebuilt): with no Facebook app, login succeeds only for a token a test or run has set.
package com.facebook.login

import android.app.Activity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {

    private var callback: FacebookCallback<LoginResult>? = null

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>?) {
        this.callback = callback
    }

    /**
     * This shows no login screen and ignores the permissions, answering at once from the current
     * token, whereas the SDK signs in through its own UI.
     */
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val token = AccessToken.getCurrentAccessToken()
        if (token != null) {
            callback?.onSuccess(LoginResult(token))
        } else {
            callback?.onError(FacebookException("Facebook login is not available: no Facebook app and no signed-in account"))
        }
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        private val shared by lazy { LoginManager() }

        @JvmStatic
        fun getInstance() = shared
    }
}
