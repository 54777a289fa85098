/*
 * Maps the default language to a supported locale tag, otherwise en_US.
 */
package com.torbedex.app.common.utils

import java.util.Locale

object LocaleUtil {

    fun getLanguageCode(): String {
        val deviceLocale = Locale.getDefault()
        return deviceLocale.language
    }

    fun getAppLocaleTag(): String {
        val deviceLocaleLang = getLanguageCode()
        // Each Languages value is passed through Locale so it is normalized the same way as the
        // device language before comparison.
        when (deviceLocaleLang) {
            Locale(Languages.english).language -> return "en_US"
            Locale(Languages.vietnamese).language -> return "vi_VN"
            Locale(Languages.thai).language -> return "th_TH"
            else -> return "en_US"
        }
    }
}
