/*
 * Each test opens the index screen, sends bridge messages through callBridge, and then checks what
 * the handlers left behind: stored values in SharedHelper, started intents, log lines under
 * analytics tags, folders on disk and the WebView's state.
 */
package com.torbedex.app

import android.content.Intent
import backend.Backend
import com.torbedex.app.common.utils.FileUtil
import com.torbedex.app.helper.SharedHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** J4: the page's bridge handlers, reached through the app's own WebView client. */
class BridgeTest : AppTest() {

    @Test
    fun authHandlersSaveAnswerAndResetTheAccount() {
        val activity = launchIndex().get()
        callBridge(activity, "saveAuth", """{"provider":"zalo","token":"t1"}""")
        assertEquals("""{"provider":"zalo","token":"t1"}""", SharedHelper.getAccount())
        // The answer is loaded as a javascript URL. Its responseId echoes the callback id and its
        // responseData is the stored account as a string, so the account's quotes are escaped once
        // in the JSON and the backslashes are doubled again in the quoted script text.
        callBridge(activity, "getAuth", null, "cb_1")
        assertEquals(
            """javascript:WebViewJavascriptBridge._handleMessageFromNative('{"responseId":"cb_1","responseData":"{\\"provider\\":\\"zalo\\",\\"token\\":\\"t1\\"}"}');""",
            loadedUrl(activity)
        )
        callBridge(activity, "resetAuth", null)
        assertNull(SharedHelper.getAccount())
    }

    @Test
    fun openUrlOpensLineOrTheSharedLink() {
        val activity = launchIndex().get()
        // With url line, the started intent's URI is built from officialLineAt and uidSite.
        callBridge(activity, "openUrl", """{"url":"line","uidSite":"u42","officialLineAt":"@sokline"}""")
        assertEquals("line://oaMessage/@sokline/?u42", shadowOf(activity).nextStartedActivity.dataString)
        // With url share, shareLink is opened with ACTION_VIEW.
        callBridge(activity, "openUrl", """{"url":"share","shareLink":"https://m.site.example/promo"}""")
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, share.action)
        assertEquals("https://m.site.example/promo", share.dataString)
    }

    @Test
    fun pushEventsLogsAPurchaseOncePerTransaction() {
        val activity = launchIndex().get()
        val purchase = """{"event":"purchase","transaction_id":"T1","value":10}"""
        callBridge(activity, "pushEvents", purchase)
        // The same transaction is sent twice, then a purchase with an empty id, then an event that
        // is not a purchase.
        callBridge(activity, "pushEvents", purchase)
        callBridge(activity, "pushEvents", """{"event":"purchase","transaction_id":""}""")
        callBridge(activity, "pushEvents", """{"event":"page_view"}""")
        // Only T1 is recorded, and only once, so the repeat and the empty id are dropped before
        // any logging.
        assertEquals(arrayListOf("T1"), SharedHelper.getSendOrderList())
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertEquals(1, events.count { it.startsWith("logEvent purchase ") })
        assertEquals(1, events.count { it.startsWith("logEvent page_view ") })
        val appsFlyer = ShadowLog.getLogsForTag("AppsFlyer").map { it.msg }
        // The second log receives the event's fields as a map and sees the same two events.
        assertEquals(listOf("logEvent purchase {event=purchase, transaction_id=T1, value=10}", "logEvent page_view {event=page_view}"),
            appsFlyer.filter { it.startsWith("logEvent") })
    }

    @Test
    fun tagsUserIdBadgeAndStorageHandlers() {
        val activity = launchIndex().get()
        callBridge(activity, "sentTags", """{"vip":"1"}""")
        callBridge(activity, "uidSite", """{"id":"u42"}""")
        callBridge(activity, "badgeNumber", """{"badgeNumber":3}""")
        callBridge(activity, "updateAppStorage", """{"referralCode":"R7"}""")
        assertEquals("R7", SharedHelper.getReferralCode())
        // An update without referralCode leaves the stored code at R7.
        callBridge(activity, "updateAppStorage", """{"ac":"null"}""")
        assertEquals("R7", SharedHelper.getReferralCode())
        val oneSignal = ShadowLog.getLogsForTag("OneSignal").map { it.msg }
        assertTrue(oneSignal.contains("sendTags {\"vip\":\"1\"}"))
        assertTrue(oneSignal.contains("setExternalUserId u42"))
    }

    @Test
    fun clearCacheKeepsTheCurrentVersion() {
        // Set before launch, so v2 counts as the current version when the cache is cleared.
        SharedHelper.setPwaVersion("v2")
        val activity = launchIndex().get()
        val site = File(FileUtil.getAppFilePath(activity, "SOK")!!)
        File(site, "v1").mkdirs()
        File(site, "v2").mkdirs()
        File(site, "images").mkdirs()
        callBridge(activity, "clearCache", null)
        // The folders are removed after callBridge returns, so the test waits for v1 to disappear.
        idleUntil { !File(site, "v1").exists() }
        assertTrue(File(site, "v2").exists())
        assertTrue(File(site, "images").exists())
    }

    @Test
    fun aNewPwaVersionClearsTheCacheAndReloads() {
        // The backend now reports v3, so a page still on v2 is out of date.
        Backend.packVersion = "v3"
        val activity = launchIndex().get()
        val web = shadowOf(webView(activity))
        callBridge(activity, "pwaVersion", """{"version":"v2"}""")
        idleUntil { web.wasClearCacheCalled() }
        // The reload asks for no-cache, and the loading overlay is shown again.
        assertEquals(mapOf("Cache-Control" to "no-cache"), web.lastAdditionalHttpHeaders)
        assertEquals(true, activity.mViewModel.isLoading.value)
        // The page reports the new version after the reload: the success is reported.
        callBridge(activity, "pwaVersion", """{"version":"v3"}""")
        idleUntil { ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("pwa_version_cached") && it.msg.contains("SUCCESS") } }
        assertFalse(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("FAILED") })
    }
}
