package com.torbedex.app.utils

import org.json.JSONObject

object AppsFlyerLibUtil {
    /**
     * AppsFlyer的事件打點
     * @param name 事件名稱
     * @param params 事件內容
     */
    fun pushEvent(name: String? = null, params: JSONObject) {
    }
}
