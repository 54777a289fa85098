/*
 * Error payload with a code, optional translations and extra data, plus a lookup that picks one
 * translation by language code.
 */
package com.torbedex.app.model

import com.torbedex.app.common.utils.Languages

data class ErrorBean(
    val code: String,
    val i18n: I18n?,
    var message:String?="",
    val info: Any?,
    val extend: String?
) {
    constructor(): this("ERR_999", I18n("Network unstable.","เครือข่ายไม่เสถียร", "Network unstable."), "Network unstable.", "","")

    fun getI18nMessage(appLanguage: String): String? {
        return when {
            i18n == null -> {
                ""
            }
            appLanguage == Languages.enUsCode() -> {
                i18n.enUS
            }
            appLanguage == Languages.thThCode() -> {
                i18n.thTH
            }
            else -> {
                i18n.viVN
            }
        }
    }
}
