/*
 * Keeps app-wide settings in a mutable singleton and builds the URLs the app opens. The baseUrl
 * setter appends a fixed API path. The customSiteUrl setter persists non-empty values through
 * SharedHelper, and getSiteUrl reads that stored value when customSiteUrl is empty. When no query
 * is stored, getPwaSite gathers tracking values from SharedHelper, keeps the valid ones and stores
 * them encoded. Each call then parses the stored query, refreshes the referral keys and appends
 * the re-encoded result to the site URL.
 */
package com.torbedex.app.constants

import com.torbedex.app.common.isValidValue
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.tool.AppTool
import timber.log.Timber
import java.net.URLDecoder
import java.net.URLEncoder

object Config {
    // API Web
    var baseUrl: String = "https://api.backend.example/v2/SOK/"
        set(value) {
            field = "$value/v2/SOK/"
            Timber.tag("WEBAPI").d("FrontendApiURL：$field")
        }

    // 特殊 host 清單
    var hostList: List<String> = listOf()

    // 自訂 pwa 網址
    var customSiteUrl: String? = ""
        set(value) {
            field = value
            // Null or empty is kept in memory but not persisted, so getSiteUrl then falls back to
            // the stored URL.
            if (!value.isNullOrEmpty()) {
                SharedHelper.setPwaUrl(value)
            }
        }

    // 紀錄 referrer
    var referrer: String = ""

    // frontend Version
    var frontendVersion: String? = ""

    // Line oaId
    var lineOaId = ""

    // PWA provider id for the H5 cache; empty uses GameProvider.PWA's own id
    var pwaProviderId: String? = ""

    fun buildLineUrl(lineID: String?): String {
        return if (lineID.isNullOrEmpty()) {
            "line://oaMessage/$lineOaId/?"
        } else {
            "line://oaMessage/$lineID/?"
        }
    }

    /**
     * URLEncoder encodes form-style, so a space becomes "+", and the replace turns it into %20. A
     * literal "+" was already encoded as %2B and is left intact. {"a b"="x"} gives "a%20b=x", and
     * pairs keep the map's iteration order.
     */
    private fun formatParams(params: Map<String, String>) =
        params.map { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8").replace("+", "%20")}=${
                URLEncoder.encode(v, "UTF-8").replace("+", "%20")
            }"
        }.joinToString("&")

    /**
     * Only pieces with exactly one "=" survive. Keys and values are decoded, so formatParams
     * encodes them once again, and a repeated key keeps its last value. "a=1&b&c=x=y" gives {a=1}.
     */
    private fun parseParams(params: String) =
        params.split("&").mapNotNull {
            try {
                val parts = it.split("=")
                if (parts.size == 2) {
                    Pair(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"))
                } else {
                    null
                }
            } catch (e: Exception) {
                Timber.tag("parseParams").e(e, "Error parsing parameter: $it")
                null
            }
        }.toMap()

    // 取得版本名稱
    fun getAppVersion() = "v${AppTool.getVersionOrNull().orEmpty()}"

    // 取得原始網址
    fun getSiteUrl(): String {
        val siteUrl = if (customSiteUrl.isNullOrEmpty()) {
            SharedHelper.getPwaUrl()
        } else {
            customSiteUrl
        }
        return siteUrl.takeUnless { it.isNullOrEmpty() } ?: "https://m.site.example"
    }

    // 取得 PWA 完整網址
    fun getPwaSite(): String {
        // 參數設定一次
        if (SharedHelper.getPwaUrlParams().isEmpty()) {
            // 在首次啟動時收集參數
            val params = mapOf(
                "ac" to SharedHelper.getReferralCode(),
                "fc" to SharedHelper.getFriendCode(),
                "pix" to SharedHelper.getPixelId(),
                "kpix" to SharedHelper.getKpixelId(),
                "utm_source" to SharedHelper.getUtmSource(),
                "utm_medium" to SharedHelper.getUtmMedium(),
                "utm_campaign" to SharedHelper.getUtmCampaign(),
                "utm_content" to SharedHelper.getUtmContent(),
                "utm_term" to SharedHelper.getUtmTerm()
            ).filterValues { value ->
                isValidValue(value)
            }

            // If no value is valid, nothing is stored, so collection repeats on later calls until
            // one value passes isValidValue.
            if (params.isNotEmpty()) {
                // 當前參數非空才做儲存
                SharedHelper.setPwaUrlParams(formatParams(params))
            }
        }

        // 更新參數
        val params = if (SharedHelper.getPwaUrlParams().isEmpty()) {
            mutableMapOf()
        } else {
            parseParams(SharedHelper.getPwaUrlParams()).toMutableMap()
        }

        // 更新動態參數
        listOf("ac", "referralCode").forEach { key ->
            if (params.containsKey(key) && SharedHelper.getReferralCode().isNotEmpty()) {
                // Only keys already in the stored query are refreshed and no key is added. An
                // empty current referral code leaves the stored one.
                params[key] = SharedHelper.getReferralCode()
            }
        }

        // 獲取修改後的參數字符串
        val updatedParams = formatParams(params)

        val pwaUrl =
            if (updatedParams.isEmpty()) getSiteUrl() else "${getSiteUrl()}/?$updatedParams"
        Timber.tag("getPwaSite").d("pwaUrl::" + pwaUrl)
        return pwaUrl
    }
}
