/*
 * Checks the whole blob download path. The download listener loads a fetch script into the
 * WebView, and the page's base64 data, sent back through the Android interface, ends as one saved
 * file, a toast and a media scan broadcast.
 */
package com.torbedex.app

import android.content.Intent
import android.util.Base64
import com.torbedex.app.utils.JavaScriptInterface
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J13: a blob download runs the fetch script, and the page's data comes back as a saved image. */
class BlobDownloadTest : AppTest() {

    @Test
    fun blobIsFetchedAndSavedAsAnImage() {
        val activity = launchIndex().get()
        val web = shadowOf(webView(activity))
        // The arguments are the URL, user agent, content disposition, MIME type and a length of 10
        // bytes.
        web.downloadListener.onDownloadStart("blob:https://m.site.example/42", "ua", "", "image/png", 10)
        assertTrue(web.lastLoadedUrl.startsWith("javascript: var xhr = new XMLHttpRequest();"))
        assertTrue(web.lastLoadedUrl.contains("xhr.open('GET', 'blob:https://m.site.example/42', true);"))

        // A real 4 by 4 PNG, so the data sent back is a valid image.
        val png = ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val page = web.getJavascriptInterface("Android") as JavaScriptInterface
        // The page calls in on the WebView's own bridge thread.
        offMain { page.getBase64FromBlobData("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)) }
        assertEquals(1, activity.filesDir.listFiles { file -> file.name.endsWith(".jpg") }!!.size)
        // The toast is posted to the main looper, so it shows only after the looper runs it.
        idleFor(10)
        assertEquals("FILE DOWNLOADED", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(activity.application).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
    }
}
