package com.torbedex.app.model

import com.google.gson.internal.LinkedTreeMap

data class ConfigBean(
    val cs: Cs?,
    val loginMethods: LoginMethods?,
    val urls: Urls,
    val version: Version,
    val apkUpdateMethods: Any? =null,
    val appPaymentInBrowser: Any?
) {
    /**
     * Lấy apk update theo package name
     */
    fun getApkUrlFromPackage(id: String): String? {
        return try {
            //Nếu là string thì 1 bản update cho tất cả app không phân biệt app id
            if (apkUpdateMethods is String){
                return apkUpdateMethods
            }
            // A value that is neither a string nor a map fails this cast and is caught below,
            // giving null.
            val map = apkUpdateMethods as LinkedTreeMap<String?, *>
            if (map.containsKey(id)) {
                map[id].toString()
            } else null
        } catch (e: Exception) {
            null
        }
    }
    fun getFacebookAppId():String?{
        return loginMethods?.facebook?.clientID
    }
    fun getZaloAppId():String?{
        return loginMethods?.zalo?.appId
    }
    /**
     * Check xem app có mở thanh toán trong trình duyệt không
     */
    fun getAppPaymentInBrowser():Boolean{
        // Only false, 0 and "0" disable it; anything else, null included, enables it.
        return appPaymentInBrowser != false && appPaymentInBrowser != 0.0 && appPaymentInBrowser != "0"
    }

}
