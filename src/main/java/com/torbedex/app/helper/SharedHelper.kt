/*
 * Wraps one private SharedPreferences file as typed getters and setters for tokens, account,
 * referral and friend codes, pixel ids, UTM values, PWA settings and a JSON-encoded order list.
 * The setters shown write through putString. Most string getters return an empty string when a key
 * has never been written, so callers can test for emptiness instead of null. The object opens its
 * file on first access using BaseApplication.context, which must be set by then.
 */
package com.torbedex.app.helper

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torbedex.app.base.BaseApplication

object SharedHelper {

    /**
     * Most keys here carry the com.sok.app prefix; userToken, refreshToken and PREF_KEY_ACCOUNT do
     * not, so every lookup must use the exact literal.
     */
    private val prefs: SharedPreferences = BaseApplication.context.getSharedPreferences(
        "com.sok.appKEYSTORE_SETTING",
        Context.MODE_PRIVATE
    )

    fun setUserToken(value: String) {
        putString("userToken", value)
    }

    fun setUtmCampaign(value: String) {
        putString("com.sok.apputm_campaign", value)
    }

    fun setUtmContent(value: String) {
        putString("com.sok.apputm_content", value)
    }

    fun setUtmMedium(value: String) {
        putString("com.sok.apputm_medium", value)
    }

    fun setUtmSource(value: String) {
        putString("com.sok.apputm_source", value)
    }

    fun setUtmTerm(value: String) {
        putString("com.sok.apputm_term", value)
    }

    /**
     * Unlike most getters here, this one returns null when no account is stored.
     */
    fun getAccount(): String? {
        return prefs.getString("PREF_KEY_ACCOUNT", null)
    }

    // referralCode
    fun getReferralCode(): String {
        return prefs.getString("com.sok.appreferralCode", "")?:""
    }

    // fc
    fun getFriendCode(): String {
        return prefs.getString("com.sok.appfriendCode", "")?:""
    }

    // kpix
    fun getKpixelId(): String {
        return prefs.getString("com.sok.appkpixelId", "")?:""
    }

    // pix
    fun getPixelId(): String {
        return prefs.getString("com.sok.apppixelId", "")?:""
    }

    fun getPwaVersion(): String {
        return prefs.getString("com.sok.app_PWAVERSION","")?:""
    }

    fun getPwaUrl(): String {
        return prefs.getString("com.sok.app_PWA_URL","")?:""
    }

    fun getPwaUrlParams(): String {
        return prefs.getString("com.sok.app_PWA_URL_PARAMS","")?:""
    }

    fun getSendOrderList(): ArrayList<String> {
        return try{
            // Gson returns null for a null string, which becomes an empty list; each call builds a
            // new list, so changes must be saved with setSendOrderList.
            val jArray = Gson().fromJson<ArrayList<String>>(prefs.getString("com.sok.appsendOrder", null), object : TypeToken<ArrayList<String>>() { }.type) ?: arrayListOf()
            if (jArray.isEmpty()) {
                arrayListOf<String>()
            } else {
                jArray
            }
        } catch (e: Exception) {
            // Malformed stored JSON also yields an empty list instead of an exception.
            arrayListOf<String>()
        }
    }

    /**
     * Direct access for keys without a typed accessor; the result is null only if the key is
     * absent and default is null.
     */
    fun getString(key:String?,default:String?): String? {
        return prefs.getString(key, default)
    }

    fun getUtmCampaign(): String {
        return prefs.getString("com.sok.apputm_campaign", "")?:""
    }

    fun getUtmContent(): String {
        return prefs.getString("com.sok.apputm_content", "")?:""
    }

    fun getUtmMedium(): String {
        return prefs.getString("com.sok.apputm_medium", "")?:""
    }

    fun getUtmSource(): String {
        return prefs.getString("com.sok.apputm_source", "")?:""
    }

    fun getUtmTerm(): String {
        return prefs.getString("com.sok.apputm_term", "")?:""
    }

    fun setSendOrderList(list: ArrayList<String>) {
        // A serialization failure is swallowed and the stored list stays as it was.
        try {
            Gson().toJson(list)?.let {
                putString("com.sok.appsendOrder", it)
            }
        } catch (e: Exception) {
        }
    }

    fun putString(key: String?, value: String?) {
        val prefsEditor = prefs.edit()
        // apply updates the in-memory values at once and writes to disk in the background; a null
        // value removes the key.
        prefsEditor.putString(key, value).apply()
    }

    fun setAccount(value: String?) {
        putString("PREF_KEY_ACCOUNT", value)
    }

    fun setReferralCode(value: String) {
        putString("com.sok.appreferralCode", value)
    }

    fun setFriendCode(value: String) {
        putString("com.sok.appfriendCode", value)
    }

    fun setKpixelId(value: String) {
        putString("com.sok.appkpixelId", value)
    }

    fun setPixelId(value: String) {
        putString("com.sok.apppixelId", value)
    }

    fun setPwaVersion(value: String) {
        putString("com.sok.app_PWAVERSION", value)
    }

    fun setPwaUrl(value: String) {
        putString("com.sok.app_PWA_URL", value)
    }

    fun setPwaUrlParams(value: String) {
        putString("com.sok.app_PWA_URL_PARAMS", value)
    }

    fun setRefreshToken(value: String?) {
        putString("refreshToken", value)
    }

}
