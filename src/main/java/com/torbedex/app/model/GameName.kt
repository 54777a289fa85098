/*
 * Holds one name per locale, with Gson mapping hyphenated keys such as "en-US" onto these fields.
 */
package com.torbedex.app.model

import com.google.gson.annotations.SerializedName

class GameName {
    /**
     * Missing keys stay null, and enUS is the fallback used by GameData.getDefaultName.
     */
    @SerializedName("en-US")
    var enUS: String? = null

    @SerializedName("zh-CN")
    var zhCN: String? = null

    @SerializedName("zh-TW")
    var zhTW: String? = null

    @SerializedName("vi-VN")
    var viVN: String? = null

    @SerializedName("th-TH")
    var thTH: String? = null
}
