/*
 * Splash activity that requests the site configuration, applies it to third-party SDKs and the
 * global Config, and then either shows an app update prompt or moves on to IndexActivity. initView
 * starts the asynchronous config request, and the result comes back through the mSiteConfig
 * observer set up in initDataObserver; a null result skips all setup and goes straight to the
 * index screen. In parallel, onStart opens a Branch session whose callback saves referral and UTM
 * attribution values into SharedHelper, where IndexViewModel.appLogin later reads the referral and
 * friend codes. When storage permission is held, the PWA version is fetched and its files
 * downloaded.
 */
package com.torbedex.app.activity.view

import android.content.Intent
import com.facebook.FacebookSdk
import com.torbedex.app.activity.viewmodel.IndexViewModel
import com.torbedex.app.base.BaseApplication
import com.torbedex.app.base.BaseLifeCycleActivity
import com.torbedex.app.common.isValidValue
import com.torbedex.app.common.syncBaseUrl
import com.torbedex.app.common.utils.UpdateApp
import com.torbedex.app.constants.Config
import com.torbedex.app.databinding.ActivityIndexBinding
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.model.ConfigBean
import com.torbedex.app.utils.DataReportUtils
import com.torbedex.app.utils.DownloadUtils
import com.torbedex.app.utils.PerformanceType
import com.torbedex.app.utils.PermissionUtil
import com.sok.app.R
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import io.branch.referral.Branch
import timber.log.Timber

// 闪屏页，处理推荐链接参数，检查app更新
class SplashScreen : BaseLifeCycleActivity<IndexViewModel, ActivityIndexBinding>() {

    /**
     * Branch calls this with the parameters of the link that opened the app, or with null; each
     * key is read with optString, and each value that passes isValidValue is saved through its
     * SharedHelper setter.
     */
    private val branchReferralInitListener = Branch.BranchReferralInitListener { linkProperties, error ->
        Timber.tag("BranchSDK").d("🧡 linkProperties -> $linkProperties")
        Timber.tag("BranchSDK").d("🧡 error -> $error")
        linkProperties?.apply {
            val referralCode: String? = optString("referralCode")
            val ac: String? = optString("ac")
            val fc: String? = optString("fc")
            val pix: String? = optString("pix")
            val kpix: String? = optString("kpix")
            val utmSource: String? = optString("utm_source")
            val utmMedium: String? = optString("utm_medium")
            val utmCampaign: String? = optString("utm_campaign")
            val utmContent: String? = optString("utm_content")
            val utmTerm: String? = optString("utm_term")
            Timber.tag("BranchSDK").d("🧡referralCode -> $referralCode ac -> $ac fc -> $fc pix -> $pix kpix -> $kpix utm_source -> $utmSource utm_medium -> $utmMedium utm_campaign -> $utmCampaign utm_content -> $utmContent utm_term -> $utmTerm")
            // The ten values are gathered only so the check below can skip the whole block when
            // every one is empty; for example, a link carrying just utm_source=x still enters it.
            val list = listOf(referralCode, ac, fc, pix, kpix, utmSource, utmMedium, utmCampaign, utmContent, utmTerm)
            // 判断 list 中如果有一项不为空，则执行
            if (list.any { !it.isNullOrEmpty() }) {
                if (referralCode!!.isValidValue()) {
                    SharedHelper.setReferralCode(referralCode)
                }
                // ac goes into the same referral-code slot as referralCode, so when both are valid
                // the ac value is kept because it is written second.
                if (ac!!.isValidValue()) {
                    SharedHelper.setReferralCode(ac)
                }
                if (fc!!.isValidValue()) {
                    SharedHelper.setFriendCode(fc)
                }
                if (pix!!.isValidValue()) {
                    SharedHelper.setPixelId(pix)
                }
                if (kpix!!.isValidValue()) {
                    SharedHelper.setKpixelId(kpix)
                }
                if (utmSource!!.isValidValue()) {
                    SharedHelper.setUtmSource(utmSource)
                }
                if (utmMedium!!.isValidValue()) {
                    SharedHelper.setUtmMedium(utmMedium)
                }
                if (utmCampaign!!.isValidValue()) {
                    SharedHelper.setUtmCampaign(utmCampaign)
                }
                if (utmContent!!.isValidValue()) {
                    SharedHelper.setUtmContent(utmContent)
                }
                if (utmTerm!!.isValidValue()) {
                    SharedHelper.setUtmTerm(utmTerm)
                }
                if (BaseApplication.instance.mIndexActivity != null) {
                }
            }
        }
    }

    /**
     * finish() removes the splash from the back stack, so pressing back on the index screen does
     * not return here.
     */
    private fun goIndex() {
        startActivity(Intent(this, IndexActivity::class.java))
        finish()
    }

    override fun initDataObserver() {
        // Fires on every value posted to mSiteConfig, whether it comes from the repository config
        // request or from getRemoteConfig; null means no config could be loaded.
        mViewModel.mSiteConfig.observe(this) { config: ConfigBean? ->
            if (config != null) {
                config.syncBaseUrl()

                val zaloAppId = config.getZaloAppId()
                zaloAppId?.let {
                    // The Zalo id arrives as a string and must parse as a Long here, so an id with
                    // non-digit characters makes toLong throw.
                    ZaloSDK.Instance.setApplicationID(it.toLong())
                }

                val facebookAppId = config.getFacebookAppId()
                if (facebookAppId != null) {
                    FacebookSdk.setApplicationId(facebookAppId)
                    FacebookSdk.sdkInitialize(this)
                }

                Config.referrer = config.urls?.official ?: ""
                Config.lineOaId = config.cs?.lineat ?: ""
                // checkAndShowUpdate returning true means the update prompt has taken over, so the
                // splash does not navigate; false means there is no update to show and the app
                // continues to the index screen.
                if (!UpdateApp.checkAndShowUpdate(this, config)) {
                    goIndex()
                }
                // 检查存储权限
                if (PermissionUtil.checkStoragePermission(this)) {
                    // 获取pwa的版本号
                    DownloadUtils.getPwaVersion {
                        // The version is stored globally before the download starts, so other code
                        // can read it while the pool is still downloading.
                        Config.frontendVersion = it
                        DownloadUtils.downloadPwaPool(this, it)
                    }
                }
            } else {
                goIndex()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash_screen
    }

    override fun initView() {
        super.initView()
        // When the app is relaunched from the launcher icon while its task already holds other
        // activities, this instance finishes so the existing task is resumed instead of restarting
        // the splash flow.
        if (!isTaskRoot && intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == intent.action) {
            finish()
            return
        }
        DataReportUtils.traceStart(PerformanceType.open_app)

        // Asynchronous: nothing navigates until the config arrives through the observer above.
        mViewModel.getConfig()

        showSuccess()
    }

    /**
     * The Branch session starts here with the intent's data URI, so the link that launched the
     * activity reaches branchReferralInitListener.
     */
    override fun onStart() {
        super.onStart()
        // branch link
        Branch.sessionBuilder(this).withCallback(branchReferralInitListener).withData(intent?.data).init()
    }
}
