/*
 * Holds the language codes the app compares with; the two functions return a code in the form
 * Locale normalizes it to.
 */
package com.torbedex.app.common.utils

import java.util.Locale

/**
 * Language codes in the short form Locale(..).language and LocaleUtil.getLanguageCode() give.
 */
object Languages {
    const val english = "en"
    const val vietnamese = "vi"
    const val thai = "th"

    fun enUsCode(): String = Locale(english).language

    fun thThCode(): String = Locale(thai).language
}
