package com.torbedex.app

import android.content.Intent
import android.net.Uri
import com.torbedex.app.activity.view.SplashScreen
import com.torbedex.app.helper.SharedHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** J2: a referral link's parameters are stored and reach the PWA URL. */
class ReferralTest : AppTest() {

    @Test
    fun linkParamsAreStoredThenMergedIntoThePwaUrl() {
        val link = Uri.parse("https://m.site.example/?referralCode=R1&fc=F1&utm_source=ads&utm_term=undefined")
        Robolectric.buildActivity(SplashScreen::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        assertEquals("R1", SharedHelper.getReferralCode())
        assertEquals("F1", SharedHelper.getFriendCode())
        assertEquals("ads", SharedHelper.getUtmSource())
        assertEquals("", SharedHelper.getUtmTerm())
        val index = launchIndex().get()
        assertEquals("https://m.site.example/?ac=R1&fc=F1&utm_source=ads", loadedUrl(index))

        // A link reaching the index screen is merged into the stored params and reloads the page.
        val next = Uri.parse("https://m.site.example/?referralCode=R2&pix=P9&%24marketing=1&error=oops")
        val again = launchIndex(Intent(Intent.ACTION_VIEW, next)).get()
        assertEquals("ac=R1&fc=F1&utm_source=ads&referralCode=R2&pix=P9", SharedHelper.getPwaUrlParams())
        assertEquals("R2", SharedHelper.getReferralCode())
        assertEquals("P9", SharedHelper.getPixelId())
        assertEquals("https://m.site.example/?ac=R2&fc=F1&utm_source=ads&referralCode=R2&pix=P9", loadedUrl(again))
    }
}
