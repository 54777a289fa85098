/*
 * Opens the splash screen with a referral deep link, then checks the values saved in SharedHelper
 * and the URL that the index screen loads. A second link shows that its values replace the saved
 * ones in the next URL.
 */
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
        // The literal undefined is saved as an empty string, yet the loaded URL still carries
        // utm_term=undefined.
        assertEquals("", SharedHelper.getUtmTerm())
        // The splash opens the index screen, whose Branch session gets the link once more.
        assertEquals("https://m.site.example/?ac=R1&fc=F1&utm_source=ads&referralCode=R1&utm_term=undefined", loadedUrl(launchIndex().get()))

        // A second link's values reach the URL the next index screen reloads; Branch's own keys
        // and error entries do not.
        val next = Uri.parse("https://m.site.example/?ac=BARAC2&fc=FRIEND77&utm_source=facebook&pix=P9&%24marketing=1&error=oops")
        Robolectric.buildActivity(SplashScreen::class.java, Intent(Intent.ACTION_VIEW, next)).setup()
        assertEquals("BARAC2", SharedHelper.getReferralCode())
        // The referral code appears twice, as ac and as referralCode, pix follows the other keys,
        // and the %24marketing and error entries are left out.
        assertEquals(
            "https://m.site.example/?ac=BARAC2&fc=FRIEND77&utm_source=facebook&referralCode=BARAC2&utm_term=undefined&pix=P9",
            loadedUrl(launchIndex().get())
        )
    }
}
