/*
 * Checks the index screen's key handling and window setup: back while a game runs, the keyboard
 * resize after recreation, the menu key with the full-screen flags, and the two-press exit. The
 * exit test swaps in a SecurityManager whose checkExit throws, so a System.exit call surfaces as
 * an exception instead of ending the JVM.
 */
package com.torbedex.app

import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** J15: the back and menu keys, and the full-screen window. */
class KeysAndWindowTest : AppTest() {

    @Test
    fun backClosesTheGameViewsWhilePaymentInBrowserIsOff() {
        val activity = launchIndex().get()
        // Starting a game turns payment-in-browser off, the state in which back closes the
        // WebView's child views.
        pageClient(activity).shouldInterceptRequest(webView(activity), request("https://m.site.example/game/play?provider_id=KP&game_id=g1"))
        // Two extra children stand in the WebView; one back press removes them all and turns
        // payment-in-browser on again.
        webView(activity).addView(View(activity))
        webView(activity).addView(View(activity))
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(0, webView(activity).childCount)
        assertTrue(activity.appPaymentInBrowser())
    }

    @Test
    fun keyboardResizeFollowsTheRecreatedScreen() {
        val controller = launchIndex()
        // After recreation the resize must act on the new content view; a global layout sets its
        // height to the root's.
        controller.recreate()
        val content = controller.get().findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
        content.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(content.rootView.height, content.layoutParams.height)
    }

    @Test
    fun menuKeyIsSwallowedAndTheWindowIsFullScreen() {
        val activity = launchIndex().get()
        // The menu key is reported as consumed.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)))
        val flags = activity.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun doubleBackExits() {
        val activity = launchIndex().get()
        // One press alone does not finish the activity.
        activity.onBackPressed()
        assertTrue(!activity.isFinishing)
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only exit is blocked.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // The second press reaches System.exit, which the manager turns into this exception;
            // finishing was already requested before it.
            assertThrows(SecurityException::class.java) { activity.onBackPressed() }
        } finally {
            // Restoring null stops the manager from affecting later tests.
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
        assertTrue(activity.isFinishing)
    }
}
