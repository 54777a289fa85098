/*
 * Decodes Base64 text to a UTF-8 string, returning null instead of throwing on malformed input.
 */
package com.torbedex.app.common.utils

import android.util.Base64

object Base64Coder {
    @JvmStatic
    fun decodeFromBase64(message: String): String? {
        return try {
            String(
                Base64.decode(message, Base64.DEFAULT),
                Charsets.UTF_8
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }
}
