/*
 * Walks the forced-update dialog from its button tap to the installer. The tap first checks
 * whether the app may install packages and, if not, sends the user to the settings screen; the
 * download starts only after the activity resumes with the permission. The button's text doubles
 * as the progress display, so a text watcher collects each percentage, and the install and failure
 * states are later read from the same button.
 */
package com.torbedex.app

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import androidx.core.widget.doAfterTextChanged
import backend.Backend
import com.sok.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J10: the forced update: permission to install, APK download with progress, install, reset. */
class ForcedUpdateTest : AppTest() {

    @Test
    fun downloadsAndInstallsTheNewVersion() {
        // A version above the app's makes the index screen show the update dialog on launch.
        Backend.config!!.getJSONObject("version").put("android", "1.2.0")
        // Over 21 MB, so the progress in bytes times 100 passes Int's range.
        Backend.apk = ByteArray(22_000_000) { it.toByte() }
        val controller = launchIndex()
        val activity = controller.get()
        val update = ShadowAlertDialog.getLatestAlertDialog()
        val button = update.findViewById<Button>(R.id.btnAction)
        val percents = mutableListOf<Int>()
        // The regex also accepts a minus sign, so a negative percentage is still collected and
        // fails the range check below.
        button.doAfterTextChanged { text -> Regex("Downloading (-?\\d+)%").find(text!!)?.let { percents.add(it.groupValues[1].toInt()) } }
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        button.performClick()
        val permission = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Please allow this app to install updates.", shadowOf(permission).message)
        // Accepting opens the unknown-sources settings for this package.
        permission.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(100)
        val settings = started(activity, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        assertEquals("package:com.sok.app", settings.dataString)

        // Back from the settings with the permission: the download starts.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming stands for the return from settings; the resume starts the
        // download.
        controller.pause().resume()
        // With a text watcher the button holds its text as a Spannable.
        idleUntil { button.text.toString() == "Install" }
        assertTrue(Backend.requests.contains("GET downloads.example/apk/SOK_v1.2.0_release.apk"))
        // Progress ends at 100 and between updates never falls or passes 100.
        assertEquals(100, percents.last())
        assertTrue(percents.zipWithNext().all { (a, b) -> b in a..100 })
        // An installer that cannot start shows on the button, and a tap tries again.
        shadowOf(activity.application).checkActivities(true)
        button.performClick()
        assertEquals("Install failed", button.text.toString())
        shadowOf(activity.application).checkActivities(false)
        button.performClick()
        val install = started(activity, Intent.ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over through the FileProvider under the apk path with its release file
        // name.
        assertEquals("content://com.sok.app.fileProvider/apk/SOK_v1.2.0_release.apk", install.dataString)

        // Destroying the activity also dismisses the update dialog.
        controller.destroy()
        assertFalse(update.isShowing)
    }

    @Test
    fun aFailedDownloadShowsOnTheButton() {
        Backend.config!!.getJSONObject("version").put("android", "1.2.0")
        val activity = launchIndex().get()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val button = ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.btnAction)
        button.performClick()
        // The failure text stays for a while and is then replaced by the first label again.
        idleUntil { button.text == "Download failed" }
        idleFor(2000)
        assertEquals("Update now", button.text)
    }
}
