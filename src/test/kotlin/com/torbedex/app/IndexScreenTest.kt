/*
 * Launches the index screen against the test backend and checks the loaded URL, the WebView
 * settings, the loading overlay driven by the chrome client's progress callback, a site switch
 * from the config, and the script run on rotation.
 */
package com.torbedex.app

import android.content.res.Configuration
import android.view.View
import android.webkit.WebSettings
import android.widget.ProgressBar
import backend.Backend
import com.sok.app.R
import com.torbedex.app.helper.SharedHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J3: the index screen shows the site, its loading progress, site switches and rotation. */
class IndexScreenTest : AppTest() {

    @Test
    fun showsTheSiteAndItsLoadingProgress() {
        val activity = launchIndex().get()
        assertEquals("https://m.site.example", loadedUrl(activity))
        // Mixed content is never allowed on this WebView.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(activity).settings.mixedContentMode)
        val loading = activity.findViewById<View>(R.id.loadingView)
        assertEquals(View.VISIBLE, loading.visibility)
        // Progress is fed straight to the chrome client; the wait lets the bar's update reach the
        // view.
        chromeClient(activity).onProgressChanged(webView(activity), 60)
        idleFor(600)
        assertEquals(60, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        // At 100 the view model's loading flag turns false and the overlay hides.
        chromeClient(activity).onProgressChanged(webView(activity), 100)
        idleFor(600)
        assertEquals(false, activity.mViewModel.isLoading.value)
        assertEquals(View.GONE, loading.visibility)
    }

    @Test
    fun configWithAnotherAppUrlSwitchesTheSite() {
        // The config's app URL replaces the default site; its trailing slash is dropped, and it is
        // also stored as the PWA URL.
        Backend.config!!.getJSONObject("urls").put("app", "https://m2.site.example/")
        val activity = launchIndex().get()
        assertEquals("https://m2.site.example", loadedUrl(activity))
        assertEquals("https://m2.site.example", SharedHelper.getPwaUrl())
    }

    @Test
    fun rotationRunsTheIframeReflowScript() {
        val controller = launchIndex()
        val landscape = Configuration(controller.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        // A landscape change on the running activity makes it evaluate a script that refers to the
        // GameFrame element.
        controller.configurationChange(landscape)
        idleFor(500)
        assertTrue(shadowOf(webView(controller.get())).lastEvaluatedJavascript.contains("getElementById('GameFrame')"))
    }
}
