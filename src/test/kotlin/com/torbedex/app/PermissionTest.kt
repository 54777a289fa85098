/*
 * Launches the index screen twice to show that it asks for the media-image and notification
 * permissions only while they are not granted.
 */
package com.torbedex.app

import android.Manifest
import com.torbedex.app.utils.PermissionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J16: the index screen asks for storage and notifications at start, unless granted. */
class PermissionTest : AppTest() {

    @Test
    fun storageAndNotificationsAreRequestedUntilGranted() {
        // Nothing is granted on the first launch, so both permissions are asked for in one
        // request, in this order.
        val first = launchIndex().get()
        assertEquals(
            listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(first).lastRequestedPermission.requestedPermissions.toList()
        )
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)
        // Cleared so that the second launch does not use the instance left from the first.
        PermissionUtil.instance = null
        val second = launchIndex().get()
        assertNull(shadowOf(second).lastRequestedPermission)
    }
}
