/*
 * View model behind the splash and index screens that loads the site configuration, performs
 * account login and holds UI state as LiveData. getConfig chooses an API host from the CDN list
 * before asking the repository to fill mSiteConfig, while getRemoteConfig fills the same LiveData
 * from Firebase Remote Config instead. appLogin adds any referral and friend codes saved by
 * SplashScreen's Branch handler before calling the repository, which delivers the result into
 * mLoginData.
 */
package com.torbedex.app.activity.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.Gson
import com.torbedex.app.activity.view.IndexNavigator
import com.torbedex.app.base.BaseViewModelNavigator
import com.torbedex.app.constants.Config
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.model.AccountBean
import com.torbedex.app.model.ConfigBean
import com.torbedex.app.model.LoginResponse
import com.torbedex.app.network.repository.AccountRepository
import com.torbedex.app.tool.AppTool
import com.torbedex.app.utils.findFastestCdn
import com.torbedex.app.utils.getCDNList
import timber.log.Timber

class IndexViewModel(application: Application) : BaseViewModelNavigator<AccountRepository, IndexNavigator>(application) {

    /**
     * A shared sink that both config paths write into; observers treat a null value as failure.
     */
    val mSiteConfig = MutableLiveData<ConfigBean>()

    val mLoginData by lazy { MutableLiveData<LoginResponse>() }

    /**
     * Shows text such as "V 1.2.3", built once on first access.
     */
    val mVersion by lazy { MutableLiveData("V ${AppTool.getVersionOrNull()}") }

    val isLoading: MutableLiveData<Boolean> = MutableLiveData(true)

    val progress: MutableLiveData<Int> = MutableLiveData(0)

    val currentFile: MutableLiveData<String> = MutableLiveData("")

    val showLogo: MutableLiveData<Boolean> = MutableLiveData(true)

    val isLandscape: MutableLiveData<Boolean> = MutableLiveData(true)

    /**
     * Saved codes replace the account's ac and fc only when non-empty, so an empty saved value
     * keeps whatever the caller set.
     */
    fun appLogin(account: AccountBean) {
        val referralCode = SharedHelper.getReferralCode()
        val friendCode = SharedHelper.getFriendCode()
        if (referralCode.isNotEmpty()) {
            account.ac = referralCode
        }
        if (friendCode.isNotEmpty()) {
            account.fc = friendCode
        }
        mRepository.accountLogin(account, mLoginData)
    }

    fun getConfig() {
        getCDNList { cdnUrlList ->
            if (cdnUrlList.isEmpty()) { // 直接请求默认的 API url
                mRepository.getConfig(mSiteConfig)
            } else {
                // 域名优选
                findFastestCdn(cdnUrlList) { bestApiUrl ->
                    Timber.tag("WEBAPI").d("設置的 API URL 是：$bestApiUrl")
                    // The chosen host must be set before getConfig, so the config request goes to
                    // the fastest CDN rather than the default URL.
                    Config.baseUrl = bestApiUrl
                    mRepository.getConfig(mSiteConfig)
                }
            }
        }
    }

    fun getRemoteConfig() {
        // remoteConfig
        val remoteConfig = Firebase.remoteConfig
        // Firebase delivers this listener on the main thread, which is why mSiteConfig can be
        // assigned with .value instead of postValue.
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // 远程配置异步更新成功
                val appVersion = AppTool.getVersionOrNull()?.replace(".", "_")
                // Version 1.2.3 gives the key config_1_2_3; whenever that lookup returns an empty
                // string, the generic config key is read instead.
                val versionKey = if (appVersion == null) "" else "config_$appVersion"
                var configValue = remoteConfig.getString(versionKey)
                if (configValue.isEmpty()) {
                    configValue = remoteConfig.getString("config")
                }
                Timber.tag("remoteConfig").d("config：$configValue")

                // Gson returns null for an empty string, so when neither key holds a value the
                // observer receives null.
                val configBean = Gson().fromJson(configValue, ConfigBean::class.java)
                if (configBean != null) {
                    mSiteConfig.value = configBean
                } else {
                    mSiteConfig.value = null
                }
            } else {
                // 远程配置请求失败
                mSiteConfig.value = null
            }
        }
    }

}
