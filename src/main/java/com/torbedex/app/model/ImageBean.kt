package com.torbedex.app.model

import com.google.gson.annotations.SerializedName

// 圖片
data class ImageBean(
    @SerializedName("en-US")
    var enUS: String = "",
    @SerializedName("th-TH")
    var thTH: String = "",
    @SerializedName("zh-CN")
    var zhCN: String = "",
    @SerializedName("zh-TW")
    var zhTW: String = "",
    var name: String? = null,
    var url: String? = null,
    var uid: Long = 0,
    var status: String? = null
)
