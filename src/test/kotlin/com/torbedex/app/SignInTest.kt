/*
 * Runs provider sign-in end to end against the test server: the page's login URL or a saved
 * account leads to a provider profile, a post to app-login, and a reload of the site that carries
 * the returned token. assertSignedIn checks all three outcomes.
 */
package com.torbedex.app

import backend.Backend
import com.facebook.AccessToken
import com.facebook.login.LoginResult
import com.google.gson.JsonParser
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.model.LoginResultBean
import com.torbedex.app.signIn.FacebookHelper
import com.torbedex.app.signIn.SignInResponse
import com.torbedex.app.signIn.ZaloHelper
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J7: sign-in from the page's login URL or a saved account, then app-login and the token reload. */
class SignInTest : AppTest() {

    /**
     * URL-safe Base64 of provider:id without padding, the same scheme the test server's app-login
     * uses to make its token.
     */
    private fun token(provider: String, id: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString("$provider:$id".toByteArray())

    private fun assertSignedIn(activity: com.torbedex.app.activity.view.IndexActivity, provider: String, id: String) {
        // Waits for the reload with the token in its x parameter before checking what was posted.
        idleUntil(15_000) { loadedUrl(activity)!!.contains("?x=") }
        assertEquals("https://m.site.example/?x=${token(provider, id)}", loadedUrl(activity))
        // single() also proves that exactly one login was posted.
        val login = Backend.posted.single()
        assertEquals(provider, login.getString("provider"))
        assertEquals(id, login.getJSONObject("data").getString("id"))
        assertEquals("app", login.getJSONObject("data").getString("from"))
        val saved = JsonParser.parseString(SharedHelper.getAccount()).asJsonObject
        assertEquals(id, saved.get("id").asString)
    }

    @Test
    fun zaloLoginFromThePage() {
        val activity = launchIndex().get()
        val login = request("https://m.site.example/login?provider=zalo")
        // Nobody is signed in on this device: the login fails and nothing is posted.
        assertTrue(pageClient(activity).shouldOverrideUrlLoading(webView(activity), login))
        // A real-time sleep followed by idling lets the failed attempt finish before the test
        // asserts that nothing was posted.
        Thread.sleep(2500)
        idleFor(100)
        assertTrue(Backend.posted.isEmpty())

        // The saved referral code must be sent with the account as ac.
        SharedHelper.setReferralCode("R5")
        ZaloSDK.Instance.signedInAccount = JSONObject("""{"id":"z1","name":"Zed","picture":{"data":{"url":"https://pic.example/z1"}}}""")
        pageClient(activity).shouldOverrideUrlLoading(webView(activity), login)
        assertSignedIn(activity, "zalo", "z1")
        val account = Backend.posted.single().getJSONObject("data")
        assertEquals("Zed", account.getString("name"))
        assertEquals("https://pic.example/z1", account.getString("picture"))
        assertEquals("R5", account.getString("ac"))
    }

    @Test
    fun facebookLoginFromThePage() {
        // Set before launch; the email in this token's JSON is what app-login must receive.
        AccessToken.setCurrentAccessToken(
            AccessToken("fb-token", "1234567890", "f1", JSONObject("""{"name":"Fay","email":"fay@example.com"}"""))
        )
        val activity = launchIndex().get()
        pageClient(activity).shouldOverrideUrlLoading(webView(activity), request("https://m.site.example/login?provider=facebook"))
        assertSignedIn(activity, "facebook", "f1")
        assertEquals("fay@example.com", Backend.posted.single().getJSONObject("data").getString("email"))
    }

    @Test
    fun failedTokenAndProfileRequestsReportAFailure() {
        var failures = 0
        val listener = object : SignInResponse {
            override fun onSignInFail() { failures++ }
            override fun onSignInSuccess(loginBean: LoginResultBean?) {}
        }
        // An expired code and a stale token each make their request fail, and each failure reaches
        // the listener once, so the count is 2.
        ZaloHelper(listener).getAccessTokenRefreshToken("expired")
        FacebookHelper(listener).mCallBack.onSuccess(LoginResult(AccessToken("stale", "1234567890", "f9")))
        idleFor(10)
        assertEquals(2, failures)
    }

    @Test
    fun aSavedAccountSignsInAgainAtStart() {
        // A saved zalo account with id z2 is enough for the index screen to sign in again at
        // launch, with no login URL.
        SharedHelper.setAccount("""{"provider":"zalo","id":"z2"}""")
        ZaloSDK.Instance.signedInAccount = JSONObject("""{"id":"z2","name":"Zoe"}""")
        val activity = launchIndex().get()
        assertSignedIn(activity, "zalo", "z2")
    }
}
