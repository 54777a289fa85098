/*
 * Drives the index screen's WebView client and view model with simulated failures and checks which
 * dialog fragment appears and what text it shows. Errors are fed straight into onReceivedError and
 * onReceivedHttpError, an API failure comes from the test backend's login reply, and a missing
 * WebView is forced by planting a view in WebViewPool's preloaded field. After each trigger the
 * main looper is run before the dialog's views are read.
 */
package com.torbedex.app

import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.TextView
import backend.Backend
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.sok.app.R
import com.torbedex.app.activity.MessageDialog
import com.torbedex.app.activity.NetErrorDialog
import com.torbedex.app.activity.WebErrorDialog
import com.torbedex.app.model.AccountBean
import com.torbedex.app.utils.WebViewPool
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J9: the dialogs for network, page, API and WebView errors. */
class ErrorDialogTest : AppTest() {

    /**
     * Reads a text view from the dialog now shown on the activity; the !! fails the test if no
     * dialog is showing.
     */
    private fun text(activity: com.torbedex.app.activity.view.IndexActivity, id: Int) =
        dialog(activity)!!.requireView().findViewById<TextView>(id)

    @Test
    fun hostLookupFailureShowsNetErrorAndRetryReloads() {
        val activity = launchIndex().get()
        val site = loadedUrl(activity)
        // Leaving the site first means a site URL seen after Retry can only come from the retry
        // itself.
        webView(activity).loadUrl("about:blank")
        val lookupFailed = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "lookup"
        }
        // A main-frame host-lookup failure is shown to the user as code 999, not as the WebView's
        // own constant.
        pageClient(activity).onReceivedError(webView(activity), request(site!!, mainFrame = true), lookupFailed)
        idleFor(100)
        // Exactly one NetErrorDialog is attached for the one error.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is NetErrorDialog })
        assertEquals("Network error", text(activity, R.id.tvTitle).text)
        assertEquals("Error code: 999", text(activity, R.id.tvExtend).text)
        // Confirm acts as retry: it reloads the site and dismisses the dialog.
        text(activity, R.id.btnConfirm).performClick()
        idleFor(100)
        assertEquals(site, loadedUrl(activity))
        assertNull(dialog(activity))
    }

    @Test
    fun httpErrorOnTheMainPageShowsWebError() {
        val activity = launchIndex().get()
        val site = loadedUrl(activity)!!
        // Builds a bare response with the given status code and no headers or body.
        val response = { code: Int -> WebResourceResponse("text/html", "utf-8", code, "error", null, null) }
        // A 500 on the site URL gives a WebErrorDialog with the code and the website button
        // hidden.
        pageClient(activity).onReceivedHttpError(webView(activity), request(site), response(500))
        idleFor(100)
        assertTrue(dialog(activity) is WebErrorDialog)
        assertEquals("Error code: 500", text(activity, R.id.tvExtend).text)
        assertEquals(View.GONE, text(activity, R.id.btnWebsite).visibility)
        (dialog(activity) as WebErrorDialog).dismissDialog()
        idleFor(100)
        // 403 and 1020 offer the website in the browser.
        pageClient(activity).onReceivedHttpError(webView(activity), request(site), response(403))
        idleFor(100)
        assertEquals("Access was blocked. Please open the website in your browser.", text(activity, R.id.tvMessage).text)
        text(activity, R.id.btnWebsite).performClick()
        // The website button starts an activity whose data is the site URL.
        assertEquals(site, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun apiErrorShowsTheLocalizedMessageAndCode() {
        // The error carries texts per language; the en-US one is shown instead of the plain
        // message, and the code goes in the extend line.
        val error = JSONObject("""{"code":"ERR_G112","i18n":{"en-US":"Game closed","th-TH":"th","vi-VN":"vi"},"message":"closed"}""")
        // The backend answers the login with status 400 and this object under "error".
        Backend.loginError = 400 to JSONObject().put("error", error)
        val activity = launchIndex().get()
        activity.mViewModel.appLogin(AccountBean())
        // The dialog comes only after the login reply, so the test waits for it instead of a fixed
        // time.
        idleUntil { dialog(activity) is MessageDialog }
        assertEquals("Game closed", text(activity, R.id.tvMessage).text)
        assertEquals("ERR_G112", text(activity, R.id.tvExtend).text)
    }

    @Test
    fun noWebViewShowsAMessage() {
        // The WebView cannot be created: the pooled one cannot move to the screen.
        WebViewPool::class.java.getDeclaredField("preloaded").apply { isAccessible = true }
            .set(null, BridgeWebView(RuntimeEnvironment.getApplication()))
        // The field is set by reflection before launch, so the index screen takes this view from
        // the pool.
        val activity = launchIndex().get()
        idleFor(100)
        assertEquals("Failed to load WebView provider: No WebView installed", text(activity, R.id.tvMessage).text)
    }
}
