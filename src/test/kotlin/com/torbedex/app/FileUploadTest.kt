/*
 * Follows a page's file upload through the index screen's chrome client: the activity first asks
 * for camera permission, then starts a chooser whose initial intent is an image capture writing to
 * a FileProvider URI. Permission prompts are answered by taking the platform's request intent from
 * the started activities and returning a result, as the permission activity would. The callback
 * fields record what the page is given, so each test checks whether the callback ran and with
 * which URIs.
 */
package com.torbedex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import com.torbedex.app.activity.view.IndexActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** J12: a file upload asks for the camera and offers a chooser with a camera intent. */
class FileUploadTest : AppTest() {

    /**
     * Set by the callback; null both before it runs and when the page is given no file.
     */
    private var received: Array<Uri>? = null
    /**
     * Tells a null answer apart from no answer at all.
     */
    private var answered = false
    private val callback = ValueCallback<Array<Uri>> { received = it; answered = true }

    /** The user answers the activity's permission request; the platform hands the answer back. */
    private fun answerPermissions(activity: IndexActivity, answer: Int) {
        // Skips other started activities until the permission request; first throws if the queue
        // runs out without one.
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Only a grant changes the app's permissions; a denial is just reported in the result.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(*names)
        // Every requested name gets the same answer.
        val results = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { answer })
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, results)
    }

    /** The index screen's storage request is answered first; the upload then waits for the camera. */
    private fun chooseFile(activity: IndexActivity, cameraAnswer: Int) {
        // Denying it leaves the camera request as the only one the upload itself triggers.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        // onShowFileChooser returns true, keeping the callback, yet must not call it before the
        // camera answer arrives.
        assertTrue(chromeClient(activity).onShowFileChooser(webView(activity), callback, null))
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(answered)
        answerPermissions(activity, cameraAnswer)
    }

    @Test
    fun chooserWithCameraReturnsThePickedFile() {
        val activity = launchIndex().get()
        // As on a device, the public Pictures folder lies in the external storage folder.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!.toPath())
        // Registers an activity that resolves image capture, so the capture intent has a handler.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        chooseFile(activity, PackageManager.PERMISSION_GRANTED)
        val started = shadowOf(activity).nextStartedActivityForResult
        // 1000 is the request code the screen uses for the chooser.
        assertEquals(1000, started.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        @Suppress("DEPRECATION")
        val cameraIntent = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        @Suppress("DEPRECATION")
        val output = cameraIntent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture writes to a URI under the app's FileProvider authority.
        assertEquals("com.sok.app.fileProvider", output.authority)
        val picked = Uri.parse("content://media/external/images/7")
        // The picked file comes back as the result's data and reaches the page as a one-element
        // array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), received)
    }

    @Test
    fun aPermanentlyDeniedCameraPermissionGivesThePageNothing() {
        val activity = launchIndex().get()
        // Denying the camera answers the page at once with null, so it is not left waiting.
        chooseFile(activity, PackageManager.PERMISSION_DENIED)
        assertTrue(answered)
        assertNull(received)
    }
}
