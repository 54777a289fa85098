/*
 * Holds a name per locale; Gson maps hyphenated locale keys onto these fields, each defaulting
 * empty.
 */
package com.torbedex.app.model

import com.google.gson.annotations.SerializedName

data class NameBean(
    @SerializedName("en-US")
    var enUS: String = "",
    @SerializedName("th-TH")
    var thTH: String = "",
    @SerializedName("zh-CN")
    var zhCN: String = "",
    @SerializedName("zh-TW")
    var zhTW: String = ""
) {

}
