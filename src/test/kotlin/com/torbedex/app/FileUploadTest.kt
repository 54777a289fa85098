package com.torbedex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** J12: a file upload asks for the camera and offers a chooser with a camera intent. */
class FileUploadTest : AppTest() {

    private var received: Array<Uri>? = null
    private var answered = false
    private val callback = ValueCallback<Array<Uri>> { received = it; answered = true }

    @Test
    fun chooserWithCameraReturnsThePickedFile() {
        val activity = launchIndex().get()
        // As on a device, the public Pictures folder lies in the external storage folder.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!.toPath())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        assertTrue(chromeClient(activity).onShowFileChooser(webView(activity), callback, null))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1000, started.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        @Suppress("DEPRECATION")
        val cameraIntent = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        @Suppress("DEPRECATION")
        val output = cameraIntent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.sok.app.fileProvider", output.authority)
        val picked = Uri.parse("content://media/external/images/7")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), received)
    }

    @Test
    fun withoutTheCameraPermissionThePageGetsNothing() {
        val activity = launchIndex().get()
        chromeClient(activity).onShowFileChooser(webView(activity), callback, null)
        assertTrue(answered)
        assertNull(received)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
