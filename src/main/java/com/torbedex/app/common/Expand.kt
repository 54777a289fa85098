/*
 * Extension helpers used across screens: click wiring, checks on strings, JSON parsing that
 * returns null instead of throwing, toasts, link opening and a byte count in whole gigabytes.
 * syncBaseUrl is the only helper that changes shared state, by writing Config.customSiteUrl from
 * the site config.
 */
package com.torbedex.app.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.widget.Toast
import com.torbedex.app.constants.Config
import com.torbedex.app.model.ConfigBean
import com.torbedex.app.utils.DebouncingOnClickListener
import org.json.JSONObject

fun View.setDebouncedClickListener(
    intervalMillis: Long = 200,
    doClick: (View) -> Unit,
) {
    setOnClickListener(DebouncingOnClickListener(intervalMillis) { view ->
        doClick(view)
    })
}

fun View.onClick(doClick: (View) -> Unit) = setDebouncedClickListener(doClick = doClick)

fun String.isValidValue(): Boolean {
    // Rejects the empty string and the literal words undefined and null; a blank string such as a
    // single space still passes.
    return isNotEmpty() && !equals("undefined") && !equals("null")
}

@JvmName("isValidNullableValue")
fun isValidValue(value: String?): Boolean = value?.isValidValue() == true

fun String.isHttpsUrl(): Boolean {
    val regex = Regex("https://(.*?)/")// Biểu thức regex
    return regex.containsMatchIn(this)
}

fun String.toJsonObject(): JSONObject? {
    return try {
        JSONObject(this)
    } catch (e: Exception) {
        null
    }
}

fun ConfigBean.syncBaseUrl() {
    val urls = this.urls ?: return
    val appWebview = urls.appWebview.takeUnless { it?.isNotEmpty() == false }
        ?: urls.pwa
        ?: "https://m.portal.example"
    Config.customSiteUrl = appWebview.replaceFirst(Regex("/$"), "")
}

fun Context.showToast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun buildUrlWithToken(token: String?): String? {
    if (token == null) return null
    return "${Config.getSiteUrl()}/?x=${token}"
}

fun bytesToGigabytes(bytes: Long?): Long {
    if (bytes == null) return 0
    // Integer division truncates, so 1610612736 bytes (1.5 GiB) gives 1. The divisor 1073741824
    // fits in an Int.
    val gigabytes: Long = bytes / (1024 * 1024 * 1024)
    return gigabytes
}

/**
 * Returns false when getInstance throws rather than letting the failure propagate.
 */
fun isCookieManagerAvailable(): Boolean {
    try {
        CookieManager.getInstance()
        return true
    } catch (e: Exception) {
        return false
    }
}

fun Context.openLink(url: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    } catch (e: android.content.ActivityNotFoundException) {
        Toast.makeText(
            this,
            "No application that can handle this link found",
            Toast.LENGTH_SHORT
        ).show()
    }
}
