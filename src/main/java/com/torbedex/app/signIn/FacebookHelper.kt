/*
 * Wraps Facebook Login for an activity. When the SDK is initialized, construction registers
 * mCallBack with the shared LoginManager. performSignIn then opens the login UI, and the host must
 * forward its onActivityResult so the result reaches mCallBack. A successful login, or
 * logInAndGetUser with a cached token, leads to a Graph "me" request whose answer becomes a
 * LoginResultBean for mListener. Cancel, error, a missing token or a parsing exception all end in
 * onSignInFail.
 */
package com.torbedex.app.signIn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import com.torbedex.app.constants.LoginMode
import com.torbedex.app.model.LoginResultBean
import com.torbedex.app.model.UserInfoData
import timber.log.Timber

class FacebookHelper constructor(
    val mListener: SignInResponse? = null,
    val mContext: Activity? = null
) {

    val TAG = FacebookHelper::class.java.simpleName
    private var loginManager: LoginManager? = null
    private var mCallBackManager: CallbackManager? = null
    /**
     * Comma-separated Graph fields sent as the "fields" parameter; only name, email and the
     * picture URL are read back.
     */
    private val mFieldString = "id,name,email,gender,birthday,picture,cover"

    val isAuthenticate: Boolean
        get() = AccessToken.getCurrentAccessToken() != null

    /**
     * Declared before init so it is already set when registerCallback runs there.
     */
    val mCallBack = object : FacebookCallback<LoginResult> {
        override fun onSuccess(loginResult: LoginResult) {

            Timber.tag(TAG).d("Facebook Login Success ！！ accessToken -> " + loginResult.accessToken)
            getUserProfile(loginResult.accessToken)
        }

        override fun onCancel() {
            mListener?.onSignInFail()
        }

        override fun onError(error: FacebookException) {
            mListener?.onSignInFail()
        }
    }

    init {
        // Without an initialized SDK both managers stay null, so performSignIn and
        // onActivityResult then do nothing.
        if (FacebookSdk.isInitialized()) {
            loginManager = LoginManager.getInstance()
            mCallBackManager = CallbackManager.Factory.create()
            loginManager?.registerCallback(mCallBackManager, mCallBack)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (FacebookSdk.isInitialized()) {
            mCallBackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun logInAndGetUser() {
        // Reuses a cached token without showing any login UI.
        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken != null) {
            Timber.tag(TAG).d("getCurrentAccessToken:true")
            getUserProfile(accessToken)
        } else {
            mListener?.onSignInFail()
        }
    }

    /**
     * The outcome arrives only through onActivityResult, which feeds mCallBack.
     */
    fun performSignIn(activity: Activity?) {
        activity?.let {
            loginManager?.logInWithReadPermissions(
                it, listOf("public_profile", "email")
            )
        }
    }

    fun performSignOut() {
        loginManager!!.logOut()
    }

    private fun getUserProfile(currentAccessToken: AccessToken) {
        val request = GraphRequest.newMeRequest(currentAccessToken) { `object`, response ->
            Timber.tag(TAG).d("getUserProfile：${response}")
            // Any exception from parsing or filling the bean is caught below and reported as a
            // failure.
            try {
                val userInfoBean = Gson().fromJson(`object`.toString(), UserInfoData::class.java)

                val loginBean = LoginResultBean(LoginMode.Facebook.mode)
                loginBean.accessToken = currentAccessToken.token
                // The id comes from the token rather than from the Graph response.
                loginBean.id = currentAccessToken.userId
                loginBean.name = userInfoBean.name
                // Safe calls leave picture null when the response has no picture data.
                loginBean.picture = userInfoBean.picture?.data?.url
                loginBean.email = userInfoBean.email

                mListener?.onSignInSuccess(loginBean)

            } catch (e: Exception) {
                e.printStackTrace()
                mListener?.onSignInFail()
            }
        }
        val parameters = Bundle()
        parameters.putString("fields", mFieldString)
        request.parameters = parameters
        // Returns at once; mListener hears the outcome later from the callback above.
        request.executeAsync()
    }

}
