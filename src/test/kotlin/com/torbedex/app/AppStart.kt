/*
 * Runs one start as a single test and only prints what happens. It asserts nothing, so it passes
 * whether the splash moves on or stops at a dialog.
 */
package com.torbedex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import backend.Backend
import com.sok.app.R
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.activity.view.SplashScreen
import com.torbedex.app.constants.Config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app's start under Robolectric, its host here: the backend stand-in answers with the data of
 * stubs/backend/data (-Dbackend.android=VERSION sets the config's Android version), the launcher
 * intent opens the splash screen, and what a person would see is printed at each step.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        Backend.startWithData()
        // The property overrides version.android in the loaded config before the splash reads it.
        // startWithData must have loaded Backend.config, or the non-null assertion throws.
        System.getProperty("backend.android")?.let { Backend.config!!.getJSONObject("version").put("android", it) }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashScreen::class.java, launcher).setup().get()
        show(splash)
        // Null means that the splash showed an alert dialog or started nothing within the wait.
        val next = waitForStart(splash)
        val config = splash.mViewModel.mSiteConfig.value
        println("Config applied: site ${Config.getSiteUrl()}, official ${Config.referrer}, Line OA ${Config.lineOaId}, " +
            "Zalo app ${config?.getZaloAppId()}, Facebook app ${config?.getFacebookAppId()}, Android version ${config?.version?.android}")
        if (next == null) {
            println("The splash screen stays open.")
            return
        }
        // The index screen is built from the intent the splash started, so its extras reach it as
        // they would on a device.
        val index = Robolectric.buildActivity(IndexActivity::class.java, next).setup().get()
        show(index)
        // The WebView is the first child of webViewBox, and lastLoadedUrl is the URL the app last
        // passed to loadUrl.
        val webView = index.findViewById<ViewGroup>(R.id.webViewBox).getChildAt(0) as WebView
        println("The WebView loads ${shadowOf(webView).lastLoadedUrl}")
    }

    private fun waitForStart(activity: Activity): Intent? {
        val app = shadowOf(activity.application)
        // Up to 200 rounds with a 50 ms sleep each, about ten seconds, so background network
        // answers can arrive and be posted to the main looper.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedActivity?.let { return it }
            if (ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true) {
                show(activity)
                return null
            }
            Thread.sleep(50)
        }
        return null
    }

    private fun show(activity: Activity) {
        println("Shown: ${activity.javaClass.simpleName}")
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { println("Dialog: ${texts(it.window!!.decorView)}") }
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.filterIsInstance<DialogFragment>()
            ?.forEach { dialog -> dialog.view?.let { println("Dialog: ${texts(it)}") } }
    }

    /**
     * Walks the view tree depth first, and buttons are TextViews, so their labels count. A title
     * A, an empty text and a button OK give A | OK.
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" | ")
        else -> ""
    }
}
