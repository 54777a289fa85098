/*
 * Checks that the index screen and the text helpers follow the JVM default locale: the activity's
 * configuration, LocaleUtil's tag, and the language-specific texts of ErrorBean and GameData. The
 * @After hook resets the default to US so later tests start from it.
 */
package com.torbedex.app

import com.torbedex.app.common.utils.LocaleUtil
import com.torbedex.app.model.ErrorBean
import com.torbedex.app.model.GameData
import com.torbedex.app.model.GameName
import com.torbedex.app.model.GameOptionData
import com.torbedex.app.model.I18n
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** J19: the activity keeps the app's locale, and texts are picked by language. */
class LocaleTest : AppTest() {

    @After
    fun restoreLocale() = Locale.setDefault(Locale.US)

    @Test
    fun screenAndTextsFollowTheAppLocale() {
        // Set before launch so the activity takes it up.
        Locale.setDefault(Locale("th", "TH"))
        val activity = launchIndex().get()
        assertEquals("th", activity.resources.configuration.locales[0].language)
        assertEquals("th_TH", LocaleUtil.getAppLocaleTag())
        val error = ErrorBean("ERR_G112", I18n("closed", "ปิด", "đóng"), "closed", null, null)
        // For th, getI18nMessage picks the Thai field of I18n.
        assertEquals("ปิด", error.getI18nMessage(LocaleUtil.getLanguageCode()))
        val name = GameName().apply { enUS = "Slot"; thTH = "สล็อต" }
        val game = GameData("m", "c").apply { detail = GameOptionData(0, "", 0, name, 0, null, null, null, null, null, null, 0L) }
        // The Thai name is picked; under vi, which this name lacks, getDefaultName falls back to
        // enUS.
        assertEquals("สล็อต", game.getDefaultName())
        Locale.setDefault(Locale("vi", "VN"))
        // The tag follows the new default without relaunching, so LocaleUtil reads it on each
        // call.
        assertEquals("vi_VN", LocaleUtil.getAppLocaleTag())
        assertEquals("Slot", game.getDefaultName())
    }
}
