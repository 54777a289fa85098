/*
 * Merges Branch deep-link data into the stored PWA query string and saves referral, friend, pixel
 * and UTM values through SharedHelper. The listener from getBranchReferralInitListener reacts only
 * when link data arrives. The stored params are parsed into a map and the link's own keys are laid
 * over them. The map is then re-encoded and saved, the tracking values are stored one by one, and
 * the activity may reload its URL.
 */
package com.torbedex.app.helper

import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.base.BaseApplication
import com.torbedex.app.common.isValidValue
import io.branch.referral.Branch
import java.net.URLDecoder
import java.net.URLEncoder
import timber.log.Timber

class BranchHelper(
    private val mActivity: IndexActivity
) {
    private val branchReferralInitListener = Branch.BranchReferralInitListener { linkProperties, error ->
        Timber.tag("BranchSDK").d("🧡 linkProperties -> ${linkProperties}")
        Timber.tag("BranchSDK").d("🧡 error -> ${error}")
        if (linkProperties != null) {
            // An empty stored string becomes null so the map starts empty; splitting "" would
            // otherwise yield one entry with an empty key.
            val query = SharedHelper.getPwaUrlParams().takeIf { it.isNotEmpty() }
            val queryParamsMap: MutableMap<String, String> = query
                ?.split("&")
                ?.associate { param ->
                    val (key, value) = param.split("=").let {
                        // A pair without "=" keeps its key with an empty value; if a key repeats,
                        // associate keeps the last one.
                        URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(
                            it.getOrElse(1) { "" }, "UTF-8"
                        )
                    }
                    key to value
                }
                ?.toMutableMap()
                ?: mutableMapOf()
            // Branch's own keys ($, ~, +) and error entries are not forwarded as URL params
            val newParams = linkProperties.keys().asSequence()
                .filter { key ->
                    !key.startsWith("$") && !key.startsWith("~") && !key.startsWith("+")
                            && key !in errorKeys
                }
                .associateWith { key ->
                    linkProperties.optString(key, "")
                }
                .filter { it.value.isNotEmpty() }
            // Link values overwrite stored params of the same key, so for stored "a=1&b=2" and
            // link a=9, the map becomes a=9, b=2.
            queryParamsMap.putAll(newParams)
            val updatedUrlParams = queryParamsMap.entries.joinToString("&") { (key, value) ->
                val encodedKey = URLEncoder.encode(key, "UTF-8").replace("+", "%20")
                val encodedValue = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
                "$encodedKey=$encodedValue"
            }
            Timber.tag("BranchSDK").d("🧡🧡🧡 updated params -> $updatedUrlParams")
            SharedHelper.setPwaUrlParams(updatedUrlParams)
            val referralCode = linkProperties.optString("referralCode")
            val ac = linkProperties.optString("ac")
            val fc = linkProperties.optString("fc")
            val pix = linkProperties.optString("pix")
            val kpix = linkProperties.optString("kpix")
            val utmSource = linkProperties.optString("utm_source")
            val utmMedium = linkProperties.optString("utm_medium")
            val utmCampaign = linkProperties.optString("utm_campaign")
            val utmContent = linkProperties.optString("utm_content")
            val utmTerm = linkProperties.optString("utm_term")
            Timber.tag("BranchSDK").d("🧡referralCode -> ${referralCode} ac -> ${ac} fc -> ${fc} pix -> ${pix} kpix -> ${kpix} utm_source -> ${utmSource} utm_medium -> ${utmMedium} utm_campaign -> ${utmCampaign} utm_content -> ${utmContent} utm_term -> ${utmTerm}")
            val branchList = listOf<String>(referralCode, ac, fc, pix, kpix, utmSource, utmMedium, utmCampaign, utmContent, utmTerm)
            // The body runs at most once: the first non-empty value triggers storing of every
            // value that passes isValidValue, then the loop breaks.
            for (branch in branchList) {
                if (branch.isEmpty()) continue
                else {
                    if (isValidValue(referralCode)) SharedHelper.setReferralCode(referralCode)
                    // ac is written after referralCode to the same key, so ac wins when both pass.
                    if (isValidValue(ac)) SharedHelper.setReferralCode(ac)
                    if (isValidValue(fc)) SharedHelper.setFriendCode(fc)
                    if (isValidValue(pix)) SharedHelper.setPixelId(pix)
                    if (isValidValue(kpix)) SharedHelper.setKpixelId(kpix)
                    if (isValidValue(utmSource)) SharedHelper.setUtmSource(utmSource)
                    if (isValidValue(utmMedium)) SharedHelper.setUtmMedium(utmMedium)
                    if (isValidValue(utmCampaign)) SharedHelper.setUtmCampaign(utmCampaign)
                    if (isValidValue(utmContent)) SharedHelper.setUtmContent(utmContent)
                    if (isValidValue(utmTerm)) SharedHelper.setUtmTerm(utmTerm)
                    // The check reads the application's activity field, but the reload goes to the
                    // activity given to this helper.
                    if (BaseApplication.instance.mIndexActivity != null) mActivity.reloadUrl()
                    break
                }
            }
            return@BranchReferralInitListener
        }
    }


    fun getBranchReferralInitListener() = branchReferralInitListener
}

/**
 * Keys dropped from the forwarded params along with Branch's prefixed keys.
 */
val errorKeys = listOf("error_message", "error", "error_code")
