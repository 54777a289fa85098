// Stand-in for the Zalo SDK's OAuth (sign-in, not rebuilt): no Zalo app and nobody signed in, unless a test's or run's own call sets an account.
package com.zing.zalo.zalosdk.oauth

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import com.zing.zalo.zalosdk.oauth.model.ErrorResponse
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class ZaloSDK private constructor() {

    /** The profile of the account signed in on this device; only a test's or run's own call sets it. */
    var signedInAccount: JSONObject? = null

    private var applicationId = 0L
    private var codeChallenge: String? = null
    private var oauthCode: String? = null
    private var accessToken: String? = null
    private var refreshToken: String? = null

    fun setApplicationID(applicationId: Long) {
        this.applicationId = applicationId
    }

    /**
     * This always returns false, because login here needs no activity and the code comes straight
     * through the listener, whereas the SDK delivers it only when its login result is passed to
     * this method.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = false

    fun unauthenticate() {
        accessToken = null
        refreshToken = null
        oauthCode = null
    }

    fun authenticateZaloWithAuthenType(activity: Activity, loginVia: LoginVia, codeChallenge: String, listener: OAuthCompleteListener) {
        Log.d(TAG, "authenticate app=$applicationId via=$loginVia")
        // With no app id or no account set, this fails at once instead of opening the Zalo app or
        // web login as the SDK does.
        if (applicationId == 0L || signedInAccount == null) {
            listener.onAuthenError(ErrorResponse(-1, "Zalo login is not available", "no Zalo app and no signed-in account", "app id $applicationId"))
            return
        }
        this.codeChallenge = codeChallenge
        oauthCode = UUID.randomUUID().toString()
        listener.onGetOAuthComplete(OauthResponse(oauthCode))
    }

    /** Accepts only the code just issued and the verifier whose SHA-256 is the challenge given at authentication. */
    fun getAccessTokenByOAuthCode(context: Context?, oauthCode: String?, codeVerifier: String, callback: ZaloOpenAPICallback) {
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.UTF_8))
        val challenge = Base64.encodeToString(digest, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        if (oauthCode == null || oauthCode != this.oauthCode || challenge != codeChallenge) {
            callback.onResult(error("invalid oauth code or code verifier"))
            return
        }
        this.oauthCode = null
        callback.onResult(issueTokens())
    }

    fun getAccessTokenByRefreshToken(context: Context?, refreshToken: String, callback: ZaloOpenAPICallback) {
        callback.onResult(if (refreshToken.isNotEmpty() && refreshToken == this.refreshToken) issueTokens() else error("invalid refresh token"))
    }

    fun getProfile(context: Context?, accessToken: String, callback: ZaloOpenAPICallback, fields: Array<String>) {
        val account = signedInAccount
        if (account == null || accessToken != this.accessToken) {
            callback.onResult(error("invalid access token"))
            return
        }
        val profile = JSONObject()
        fields.filter { account.has(it) }.forEach { profile.put(it, account.get(it)) }
        callback.onResult(profile)
    }

    private fun issueTokens(): JSONObject {
        accessToken = UUID.randomUUID().toString()
        refreshToken = UUID.randomUUID().toString()
        return JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken).put("expires_in", 3600)
    }

    private fun error(message: String) = JSONObject().put("error", -1).put("message", message)

    companion object {
        private const val TAG = "ZaloSDK"

        @JvmField
        val Instance = ZaloSDK()
    }
}

object ZaloSDKApplication {
    @JvmStatic
    fun wrap(application: Application) {
        Log.d("ZaloSDK", "wrap ${application.packageName}")
    }
}

enum class LoginVia {
    APP,
    WEB,
    APP_OR_WEB
}

open class OAuthCompleteListener {
    open fun onGetOAuthComplete(response: OauthResponse?) {}

    open fun onAuthenError(errorResponse: ErrorResponse?) {}
}

class OauthResponse(var oauthCode: String?)

fun interface ZaloOpenAPICallback {
    fun onResult(response: JSONObject)
}
