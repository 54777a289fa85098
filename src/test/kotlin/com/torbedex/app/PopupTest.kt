/*
 * Drives the index screen's WebChromeClient as a page would, with a JavaScript alert and with a
 * new window requested through a WebViewTransport message. Where the popup's links lead is read
 * back from the activities Robolectric records as started.
 */
package com.torbedex.app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.JsResult
import android.webkit.WebView
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J8: windows the page opens: payment in the browser or in the app, Facebook share. */
class PopupTest : AppTest() {

    /**
     * onCreateWindow must return true and put the new window's WebView into the transport that the
     * message carries; that WebView is returned.
     */
    private fun openWindow(activity: com.torbedex.app.activity.view.IndexActivity): WebView {
        val transport = webView(activity).WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(chromeClient(activity).onCreateWindow(webView(activity), false, true, message))
        return transport.webView
    }

    @Test
    fun aPageAlertIsAnsweredSoThePageGoesOn() {
        val activity = launchIndex().get()
        var answered = false
        // This JsResult only records that the client confirmed the alert.
        assertTrue(chromeClient(activity).onJsAlert(webView(activity), "https://m.site.example", "hi", JsResult { answered = true }))
        assertTrue(answered)
    }

    @Test
    fun paymentAndSharePopupsOpenInTheBrowser() {
        val activity = launchIndex().get()
        val popup = openWindow(activity)
        val client = shadowOf(popup).webViewClient
        // True means the popup does not load the payment URL itself; an ACTION_VIEW intent for the
        // same URL is started instead.
        assertTrue(client.shouldOverrideUrlLoading(popup, "https://pay.example/checkout?id=9"))
        val payment = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, payment.action)
        assertEquals("https://pay.example/checkout?id=9", payment.dataString)
        // No Facebook app here: the share page opens in the browser too.
        client.shouldOverrideUrlLoading(popup, "https://m.facebook.com/sharer.php?u=https%3A%2F%2Fm.site.example")
        assertEquals("https://m.facebook.com/sharer.php?u=https%3A%2F%2Fm.site.example", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun paymentInAppOpensAWindowOverThePage() {
        // With payment in the browser turned off in the config the test server returns, the popup
        // becomes a child of the page's WebView and shares its client, and closing it hides it and
        // removes it.
        Backend.config!!.put("appPaymentInBrowser", false)
        val activity = launchIndex().get()
        val window = openWindow(activity)
        assertEquals(window, webView(activity).getChildAt(0))
        assertEquals(shadowOf(webView(activity)).webViewClient, shadowOf(window).webViewClient)
        shadowOf(window).webChromeClient.onCloseWindow(window)
        assertEquals(View.GONE, window.visibility)
        assertEquals(0, webView(activity).childCount)
    }
}
