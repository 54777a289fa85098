/*
 * Application class that sets up logging, RxJava's global error handler and third-party SDKs once
 * per process. It exposes the instance and its context through companion fields. onCreate assigns
 * instance and context first, so code reached during the later initialization steps can read them.
 * The RedactingTree is planted before any other setup, so log calls made by the following steps
 * reach it.
 */
package com.torbedex.app.base

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.application.AppCache
import com.torbedex.app.cache.H5CacheManager
import com.torbedex.app.common.utils.SPreference
import com.torbedex.app.common.utils.UpdateApp
import com.torbedex.app.utils.DataReportUtils
import com.torbedex.app.utils.ShadowWebView
import com.onesignal.OneSignal
import com.zing.zalo.zalosdk.oauth.ZaloSDKApplication

import io.branch.referral.Branch
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

import java.io.IOException
import java.net.SocketException

import timber.log.Timber

class BaseApplication : Application() {

    var mIndexActivity: IndexActivity? = null

    @SuppressLint("HardwareIds")
    override fun onCreate() {
        super.onCreate()
        instance = this
        context = applicationContext

        Timber.plant(RedactingTree())

        // Installed before the remaining initialization, so undeliverable RxJava errors raised
        // from then on go to this handler instead of the default, which rethrows them and crashes
        // the process.
        setupRxJavaErrorHandler()

        initInstance()
        H5CacheManager.init(context)
        AppCache.initContext(this@BaseApplication)
        DataReportUtils.init(this@BaseApplication)
        Branch.getAutoInstance(this@BaseApplication)
    }

    /**
     * On some error cases, RxJava returns undeliverable exception via this method.
     * You can just silence it or resend it to the crash system.
     */
    private fun setupRxJavaErrorHandler() {
        // Unwraps an UndeliverableException to its cause when it has one, so the classification
        // uses the underlying error. For example, a wrapped SocketException is logged as a
        // warning, and a wrapped NullPointerException is logged as an error. No branch rethrows,
        // so none of these errors ends the process.
        val handler: (Throwable) -> Unit = { exception ->
            when (val ex = if (exception is UndeliverableException && exception.cause != null) exception.cause!! else exception) {
                is IOException, is SocketException -> // fine, irrelevant network problem or API that throws on cancellation
                    Timber.tag("RxJava").w("Ignored network exception: ${ex.message}")
                is InterruptedException -> { // fine, some blocking code was interrupted by a dispose call
                    Timber.tag("RxJava").w("Ignored interrupted exception: ${ex.message}")
                }
                is NullPointerException, is IllegalArgumentException -> { // that's likely a bug in the application
                    Timber.tag("RxJava")
                        .e(ex, "Undeliverable exception")
                }
                is IllegalStateException -> { // that's a bug in RxJava or in a custom operator
                    Timber.tag("RxJava")
                        .e(ex, "Undeliverable exception")
                }
                else -> {
                    Timber.tag("RxJava")
                        .e(ex, "Undeliverable exception received, not sure what to do")
                }
            }
        }
        RxJavaPlugins.setErrorHandler(handler)
    }

    /**
     * 初始化各第三方 SDK
     */
    fun initInstance() {
        ShadowWebView.preloadWebView(this)
        ZaloSDKApplication.wrap(this@BaseApplication)
        SPreference.instance.init(this@BaseApplication)
        UpdateApp.init(this@BaseApplication)
        OneSignal.initWithContext(this)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")

        // 未配置 AppsFlyer key 时（值为 "null"）不初始化
        "null".takeIf { it.isNotEmpty() && it != "null" }?.let { devKey ->
            AppsFlyerLib.getInstance().init(devKey, null, this)
            AppsFlyerLib.getInstance().setDebugLog(true)
            // The listener only logs the outcome at debug level: success, or the error code and
            // description on separate lines.
            AppsFlyerLib.getInstance().start(this, devKey,
                    object : AppsFlyerRequestListener {
                        override fun onSuccess() {
                            Timber.tag("AppsFlyer").d("Launch sent successfully")
                        }

                        override fun onError(errorCode: Int, errorDesc: String) {
                            Timber.tag("AppsFlyer").d("Launch failed to be sent:\n" +
                                    "Error code: " + errorCode + "\n"
                                    + "Error description: " + errorDesc)
                        }
                    }
            )
        }
    }

    /**
     * context and instance are set in onCreate and throw if read earlier. lifeValue counts started
     * BaseLifeCycleActivity instances: onStart adds one and onStop subtracts one, so 0 means none
     * are in the foreground.
     */
    companion object {
        lateinit var context: Context
        lateinit var instance: BaseApplication

        // 前后台
        // 0 退到后台
        // > 0 前台
        var lifeValue = 0

        /**
         * Checks the lateinit flag, so callers get null instead of an exception when onCreate has
         * not yet run.
         */
        var mContext: Context? = null
            get() = when {
                Companion::context.isInitialized -> context
                else -> null
            }
    }
}
