/*
 * Runs Zalo OAuth sign-in with PKCE. Construction creates a random code verifier and its SHA-256
 * challenge, and loginZalo sends the challenge with the authentication request. The returned
 * authorization code is then exchanged for tokens together with the verifier. That token response,
 * or one obtained from a stored refresh token, goes through accessTokenGetProfile, which saves the
 * refresh token, fetches the profile and hands a LoginResultBean to mListener. The verifier and
 * challenge must stay unchanged between loginZalo and the code exchange.
 */
package com.torbedex.app.signIn

import android.app.Activity
import android.util.Base64
import com.torbedex.app.constants.LoginMode
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.model.LoginResultBean
import com.zing.zalo.zalosdk.oauth.LoginVia
import com.zing.zalo.zalosdk.oauth.OAuthCompleteListener
import com.zing.zalo.zalosdk.oauth.OauthResponse
import com.zing.zalo.zalosdk.oauth.ZaloOpenAPICallback
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import com.zing.zalo.zalosdk.oauth.model.ErrorResponse
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject
import timber.log.Timber

class ZaloHelper constructor(
    val mListener: SignInResponse? = null,
    val mContext: Activity? = null
) {
    val TAG = ZaloHelper::class.java.simpleName

    var codeVerifier = ""
    var codeChallenge = ""

    private val listener = object : OAuthCompleteListener() {
        override fun onGetOAuthComplete(response: OauthResponse?) {
            Timber.tag(TAG).d("ZaloSDK , onGetOAuthComplete AUTH CODE = " + response?.oauthCode)
            if (response != null) {
                val oauthCode = response.oauthCode
                // An empty or missing code counts as failure and falls through to onSignInFail.
                if (oauthCode != null && oauthCode.isNotEmpty()) {
                    // Together with the second one-second timer in getAccessTokenAuthCode, the
                    // code exchange starts about two seconds after this callback, on a timer
                    // thread.
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            getAccessTokenAuthCode(oauthCode)
                        }
                    }, 1000)
                    return
                }
            }
            mListener?.onSignInFail()
        }

        override fun onAuthenError(errorResponse: ErrorResponse?) {
            Timber.tag(TAG).d(
                "ZaloSDK , errorResponse = " + errorResponse?.errorCode + "  " + errorResponse?.errorMsg + " " + errorResponse?.errorReason + " " + errorResponse?.errorDescription
            )
            mListener?.onSignInFail()
        }
    }

    fun accessTokenGetProfile(accessTokenCallback: JSONObject) {
        Timber.tag(TAG).d("accessTokenCallback received")
        // optString yields an empty string for a missing key, so a response without access_token
        // takes the failure branch.
        val accessToken = accessTokenCallback.optString("access_token")
        val refreshToken = accessTokenCallback.optString("refresh_token")
        if (accessToken != null && accessToken.isNotEmpty()) {
            Timber.tag(TAG).d("getAccessTokenByOAuthCode OK")
            // The refresh token is stored as returned, empty if the response lacks it.
            SharedHelper.setRefreshToken(refreshToken)
            ZaloSDK.Instance.getProfile(mContext, accessToken, { userProfile ->
                Timber.tag(TAG).d("ZaloSDK.getProfile = $userProfile")
                val loginBean = LoginResultBean(LoginMode.Zalo.mode)

                loginBean.accessToken = accessToken
                loginBean.id = userProfile.optString("id")
                loginBean.name = userProfile.optString("name")
                // The picture URL sits at picture.data.url; a missing level leaves it null.
                val picture = userProfile.optJSONObject("picture")?.optJSONObject("data")
                loginBean.picture = picture?.optString("url")
                loginBean.provider = LoginMode.Zalo.mode

                mListener?.onSignInSuccess(loginBean)
            }, arrayOf("id", "name", "picture"))
            return
        } else {
            // khong login dc
            Timber.tag(TAG).d("getAccessTokenByOAuthCode accessToken Error")
            mListener?.onSignInFail()
        }
    }

    /**
     * authCode must come from the flow started by loginZalo, since the exchange sends the
     * codeVerifier created for that flow.
     */
    fun getAccessTokenAuthCode(authCode: String?) {
        Timber.tag(TAG).d("getAccessTokenAuthCode run")
        Timer().schedule(object : TimerTask() {
            override fun run() {
                ZaloSDK.Instance.getAccessTokenByOAuthCode(
                    mContext,
                    authCode,
                    codeVerifier,
                    object : ZaloOpenAPICallback {
                        override fun onResult(response: JSONObject) {
                            accessTokenGetProfile(response)
                        }
                    })
            }
        }, 1000)
    }

    /**
     * Skips the login UI and code exchange and sends the token response into the same profile
     * path.
     */
    fun getAccessTokenRefreshToken(refreshToken: String) {
        Timber.tag(TAG).d("getAccessTokenRefreshToken run")
        ZaloSDK.Instance.getAccessTokenByRefreshToken(mContext, refreshToken, { response ->
            Timber.tag(TAG).d("getAccessTokenRefreshToken OK")
            accessTokenGetProfile(response)
        })
    }

    fun loginZalo() {
        // Does nothing when no activity was given; the outcome arrives in listener.
        mContext?.let { ZaloSDK.Instance.authenticateZaloWithAuthenType(it, LoginVia.APP_OR_WEB, codeChallenge, listener) }
    }

    /**
     * Placed after the property declarations because initializers run in textual order; above
     * them, the empty-string initializers would reset the PKCE values.
     */
    init {
        initPKCE()
    }

    /**
     * Calling this again replaces both values, so a pending code exchange would send a verifier
     * that no longer matches its challenge.
     */
    fun initPKCE() {
        val sr = SecureRandom()
        val code = ByteArray(64)
        sr.nextBytes(code)
        // 64 random bytes encode to an 86-character URL-safe string without padding or line
        // breaks.
        codeVerifier = Base64.encodeToString(code, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        val bytes = codeVerifier.toByteArray(Charsets.UTF_8)
        val md = MessageDigest.getInstance("SHA-256")
        md.update(bytes, 0, bytes.size)
        val digest = md.digest()
        // The 32-byte SHA-256 digest encodes to 43 characters in the same format.
        codeChallenge = Base64.encodeToString(digest, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }
}
