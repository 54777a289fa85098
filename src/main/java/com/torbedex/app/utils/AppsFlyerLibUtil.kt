/*
 * Sends a named event to the AppsFlyer SDK, with the JSON parameters converted by toMap and the
 * application context taken from AppCache.
 */
package com.torbedex.app.utils

import com.appsflyer.AppsFlyerLib
import com.torbedex.app.application.AppCache
import org.json.JSONObject

object AppsFlyerLibUtil {
    /**
     * AppsFlyer的事件打點
     * @param name 事件名稱
     * @param params 事件內容
     */
    fun pushEvent(name: String? = null, params: JSONObject) {
        AppsFlyerLib.getInstance().logEvent(AppCache.appContext, name, params.toMap())
    }
}
