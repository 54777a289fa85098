/*
 * Launches the splash screen as the launcher would and follows it until it either opens the index
 * screen or stops at the forced-update dialog. On start it fetches the target file, checks host
 * health and loads the config, in that order, and the config fills the site URL, referrer and
 * lineOaId in Config. The host test offers several candidate hosts to show that the splash screen
 * settles on one that answers, and the last test checks that cache rules from the backend reach
 * H5CacheManager.
 */
package com.torbedex.app

import android.content.Intent
import android.widget.TextView
import backend.Backend
import com.sok.app.R
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.activity.view.SplashScreen
import com.torbedex.app.base.RedactingTree
import com.torbedex.app.cache.H5CacheManager
import com.torbedex.app.constants.Config
import com.torbedex.app.utils.findFastestCdn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import timber.log.Timber

/** J1: the application's setup and the splash screen's config, update check and hand-over. */
class LaunchTest : AppTest() {

    private fun launchSplash() =
        Robolectric.buildActivity(SplashScreen::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    @Test
    fun launcherAppliesTheConfigAndOpensTheIndex() {
        // The application installs a RedactingTree in Timber at start.
        assertTrue(Timber.forest().any { it is RedactingTree })
        val splash = launchSplash()
        val app = shadowOf(splash.application)
        // Waits for the splash screen to start its next activity.
        idleUntil { app.peekNextStartedActivity() != null }
        assertEquals(IndexActivity::class.java.name, app.nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
        // The exact list pins both the order of the launch requests and that nothing else is
        // fetched.
        assertEquals(
            listOf(
                "GET storage.googleapis.com/btc-storage-prod/site_resources/SOK/target/target.json",
                "GET api.backend.example/health",
                "GET api.backend.example/v2/SOK/get-config"
            ),
            Backend.requests
        )
        assertEquals("https://m.site.example", Config.getSiteUrl())
        assertEquals("https://www.site.example", Config.referrer)
        assertEquals("@sokofficial", Config.lineOaId)
    }

    @Test
    fun newerAndroidVersionShowsTheForcedUpdateInstead() {
        Backend.config!!.getJSONObject("version").put("android", "1.0.1")
        val splash = launchSplash()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog names the new version and stops the hand-over: no index is started and the
        // splash stays open.
        assertEquals("Version 1.0.1 is available. Please update to continue.", dialog.findViewById<TextView>(R.id.tvMessage).text)
        assertEquals("Update now", dialog.findViewById<TextView>(R.id.btnAction).text)
        assertNull(shadowOf(splash.application).nextStartedActivity)
        assertFalse(splash.isFinishing)
    }

    @Test
    fun anUnreachableHostGivesWayToOneThatAnswers() {
        // The first host does not answer; the base URL is built on the second, with the API path
        // appended.
        Backend.cdnHosts = listOf("https://down.backend.example", "https://api.backend.example")
        val splash = launchSplash()
        idleUntil { splash.isFinishing }
        assertEquals("https://api.backend.example/v2/SOK/", Config.baseUrl)
        var fallback: String? = null
        // With no hosts to try, findFastestCdn calls back with its fallback host.
        findFastestCdn(emptyList()) { fallback = it }
        assertEquals("https://api.example", fallback)
    }

    @Test
    fun failedConfigStillOpensTheIndex() {
        // With no config the splash screen still hands over to the index.
        Backend.config = null
        val splash = launchSplash()
        idleUntil { splash.isFinishing }
        assertEquals(IndexActivity::class.java.name, shadowOf(splash.application).nextStartedActivity.component?.className)
    }

    @Test
    fun remoteCacheRulesAreLoaded() {
        // A rule set for the provider REMOTE, served by the backend as JSON.
        Backend.cacheRule = """{"provider":{"REMOTE":{"filterRule":["/remote/"],"ignoreRule":[]}}}"""
        val activity = launchIndex().get()
        H5CacheManager.init(RuntimeEnvironment.getApplication())
        val url = "https://m.site.example/remote/app.js"
        // Repeats the intercept until the rules have loaded, after which the matching URL is
        // fetched from the site.
        idleUntil {
            H5CacheManager.interceptRequest(activity, url, "SOK", "REMOTE", "")
            Backend.requests.contains("GET m.site.example/remote/app.js")
        }
    }
}
