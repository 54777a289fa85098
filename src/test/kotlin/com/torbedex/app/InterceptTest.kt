/*
 * Feeds requests into the index screen's WebView client by hand and checks the side effects of
 * each kind of URL. Game play and game logout URLs toggle the playing flag, payment-in-browser and
 * the requested orientation, and game logout leads to another config request; the user logout URL
 * clears the stored account and the session cookie. Site resources go into a file cache recorded
 * in FileDatabase: the first request returns null while the file is fetched, and later requests
 * are answered from disk.
 */
package com.torbedex.app

import android.content.pm.ActivityInfo
import android.webkit.CookieManager
import backend.Backend
import com.torbedex.app.constants.GameProvider
import com.torbedex.app.data.FileDatabase
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.network.OkHttpClientProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** J5: the page's requests as the app's WebView client intercepts them. */
class InterceptTest : AppTest() {

    @Test
    fun gameStartAndGameLogoutFollowTheUrls() {
        val activity = launchIndex().get()
        // Counts config requests so far, so the one after logout shows as a larger count.
        val configRequests = Backend.requests.count { it.endsWith("/get-config") }
        pageClient(activity).shouldInterceptRequest(
            webView(activity),
            request("https://m.site.example/game/play?provider_id=KP&game_id=g1&gametype_id=slot&mapping_id=m1&lang=en&return_url=x")
        )
        // Starting a game sets the playing flag, turns payment-in-browser off and allows
        // full-sensor rotation.
        assertTrue(activity.mIsPlayingGame)
        assertFalse(activity.appPaymentInBrowser())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
        // Game logout undoes all three, back to user orientation.
        pageClient(activity).shouldInterceptRequest(webView(activity), request("https://m.site.example/game/logout?x=1"))
        assertFalse(activity.mIsPlayingGame)
        assertTrue(activity.appPaymentInBrowser())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)
        idleUntil { Backend.requests.count { it.endsWith("/get-config") } > configRequests }
    }

    @Test
    fun userLogoutClearsTheSession() {
        SharedHelper.setAccount("""{"provider":"zalo"}""")
        val activity = launchIndex().get()
        CookieManager.getInstance().setCookie("https://m.site.example", "cuora_SOK=session")
        pageClient(activity).shouldInterceptRequest(webView(activity), request("https://m.site.example/SOK/logout"))
        assertNull(SharedHelper.getAccount())
        // The cookie remains, with an empty value.
        assertEquals("cuora_SOK=", CookieManager.getInstance().getCookie("https://m.site.example"))
    }

    @Test
    fun siteResourcesAndGameIconsAreServedFromTheCache() {
        val icon = byteArrayOf(1, 2, 3)
        Backend.siteFiles = mapOf("/images/default/games/slot.png" to icon, "/pool/js/main app.js" to "js".toByteArray())
        val activity = launchIndex().get()
        val client = pageClient(activity)
        val iconUrl = "https://m.site.example/images/default/games/slot.png"
        val headers = mutableMapOf("Authorization" to "Bearer abc")
        // The first icon request is not answered from the cache, and its Authorization header is
        // kept as the user token.
        assertNull(client.shouldInterceptRequest(webView(activity), request(iconUrl, headers = headers)))
        assertEquals("Bearer abc", SharedHelper.getString("userToken", null))
        val files = FileDatabase.getInstance(activity).getFileDao()
        // The fetch and its record land later, so the test waits for the record to appear.
        idleUntil { offMain { files.getDataByUrl(iconUrl) } != null }
        // The second request is answered from disk, with a mime type taken from the extension.
        val cached = client.shouldInterceptRequest(webView(activity), request(iconUrl))!!
        assertEquals("image/png", cached.mimeType)
        assertArrayEquals(icon, cached.data.readBytes())
        val record = offMain { files.getDataByUrl(iconUrl) }!!
        assertEquals(GameProvider.IMAGES, record.provider)
        // Game icons are filed under the IMAGES provider and stored in the site folder with the
        // underscore suffix.
        assertTrue(record.filePath.endsWith("/SOK/images/default/games/slot.png_"))

        // A URL with an escape is recorded decoded, and a hit refreshes that record's access time.
        val script = "https://m.site.example/pool/js/main%20app.js"
        val scriptRecord = "https://m.site.example/pool/js/main app.js"
        assertNull(client.shouldInterceptRequest(webView(activity), request(script)))
        idleUntil { offMain { files.getDataByUrl(scriptRecord) } != null }
        // Zeroing the access time lets the test see the next hit write a new one.
        offMain { files.update(files.getDataByUrl(scriptRecord)!!.apply { lastAccessTime = 0 }) }
        assertEquals("js", client.shouldInterceptRequest(webView(activity), request(script))!!.data.readBytes().decodeToString())
        idleUntil { offMain { files.getDataByUrl(scriptRecord) }!!.lastAccessTime != 0L }
        // Only one network fetch for the script: the second answer came from disk.
        assertEquals(1, Backend.requests.count { it == "GET m.site.example/pool/js/main app.js" })
        // A download that breaks off leaves nothing for a later request to be served.
        val broken = "https://m.site.example/pool/js/broken.js"
        // Paths in cutPaths get a response cut short, so this download is left incomplete.
        Backend.siteFiles += "/pool/js/broken.js" to ByteArray(100_000)
        Backend.cutPaths = setOf("/pool/js/broken.js")
        assertNull(client.shouldInterceptRequest(webView(activity), request(broken)))
        // Waits until the fetch was made and no OkHttp call is still running, so the cache write
        // is over either way.
        idleUntil { Backend.requests.contains("GET m.site.example/pool/js/broken.js") && OkHttpClientProvider.client.dispatcher.runningCallsCount() == 0 }
        assertNull(client.shouldInterceptRequest(webView(activity), request(broken)))
        // API calls and posts always go to the network.
        assertNull(client.shouldInterceptRequest(webView(activity), request("https://m.site.example/v1/SOK/user")))
        // A POST is not served from the cache even for the cached script URL.
        assertNull(client.shouldInterceptRequest(webView(activity), request(script, method = "POST")))
    }
}
