/*
 * Holds one text in three locales, keyed by locale tags in JSON.
 */
package com.torbedex.app.model

import com.google.gson.annotations.SerializedName

data class I18n(
    @SerializedName("en-US")
    val enUS: String,
    @SerializedName("th-TH")
    val thTH: String,
    @SerializedName("vi-VN")
    var viVN: String
)
