/*
 * Loads two site configs that differ only in appPaymentInBrowser as remote config defaults; the
 * flag the view model ends up with shows which key it read.
 */
package com.torbedex.app

import backend.Backend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Test

/** J17: the remote config's versioned key, else its "config" key, becomes the site config. */
class RemoteConfigTest : AppTest() {

    @Test
    fun versionedKeyElseTheGenericOne() {
        val activity = launchIndex().get()
        // put changes the shared config object and returns it, so each string is taken at once,
        // before the next put.
        val versioned = Backend.config!!.put("appPaymentInBrowser", false).toString()
        val generic = Backend.config!!.put("appPaymentInBrowser", true).toString()
        val remote = FirebaseRemoteConfig.getInstance()
        remote.setDefaultsAsync(mapOf("config_1_0_0" to versioned, "config" to generic))
        activity.mViewModel.getRemoteConfig()
        assertEquals(false, activity.mViewModel.mSiteConfig.value!!.getAppPaymentInBrowser())
        // An empty versioned key counts as missing, so the generic config key is used.
        remote.setDefaultsAsync(mapOf("config_1_0_0" to ""))
        activity.mViewModel.getRemoteConfig()
        assertEquals(true, activity.mViewModel.mSiteConfig.value!!.getAppPaymentInBrowser())
    }
}
