/*
 * Gson result wrapper that fills one string from whichever listed JSON key is present.
 */
package com.torbedex.app.model

import com.google.gson.annotations.SerializedName

class BaseResultBean {
    @SerializedName(
        value = "name",
        alternate = ["config", "token", "redirect_url", "error", "data", "message", "balance", "mid"]
    )
    var resultValue: String? = null
        get() {
            return field ?: ""
        }

    fun isSuccess(): Boolean {
        // Compares without regard to case; the getter turns null into empty, so the non-null
        // assertion never throws.
        return resultValue!!.lowercase() == "success"
    }
}
