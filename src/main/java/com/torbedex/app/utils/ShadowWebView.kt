/*
 * Warms up WebView work once the main thread goes idle. It starts the WebView provider's engine
 * through reflection, fills WebViewPool, and resolves the site and API hosts on a background
 * thread. preloadWebView schedules all three in one idle callback on the application's main
 * looper. cleanup stops the DNS thread and clears the pool. The engine and DNS steps catch and log
 * their own failures.
 */
package com.torbedex.app.utils

import android.annotation.SuppressLint
import android.app.Application
import android.net.Uri
import android.os.SystemClock
import com.torbedex.app.constants.Config
import timber.log.Timber
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ShadowWebView {
    const val TAG = "ShadowWebView"
    private const val WEB_VIEW_FACTORY_CLASS_NAME = "android.webkit.WebViewFactory"
    private const val FACTORY_METHOD_NAME_GET_PROVIDER = "getProvider"
    
    // DNS pre-resolution executor
    private val dnsExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    
    
    /**
     * Pre-resolve DNS for common domains in background
     */
    private fun preDnsResolve() {
        // Lookup results are only counted in the log and otherwise dropped.
        dnsExecutor.execute {
            try {
                val startTime = SystemClock.uptimeMillis()
                
                // Pre-resolve main website domain
                val siteUrl = Config.getSiteUrl()
                // An exception from this lookup jumps to the catch, so the API host is not
                // resolved either.
                if (!siteUrl.isNullOrEmpty()) {
                    val host = Uri.parse(siteUrl).host
                    if (!host.isNullOrEmpty()) {
                        val addresses: Array<InetAddress> = InetAddress.getAllByName(host)
                        // The duration starts before Config.getSiteUrl, so it includes reading the
                        // config as well as the lookup.
                        val duration = SystemClock.uptimeMillis() - startTime
                        Timber.tag(TAG).i("DNS pre-resolve for $host: ${addresses.size} addresses in $duration ms")
                    }
                }
                
                // Pre-resolve API domain
                if ("https://backend.example".isNotEmpty()) {
                    val apiHost = Uri.parse("https://backend.example").host
                    if (!apiHost.isNullOrEmpty()) {
                        InetAddress.getAllByName(apiHost)
                        Timber.tag(TAG).i("DNS pre-resolve for API: $apiHost")
                    }
                }
                
            } catch (e: Exception) {
                Timber.tag(TAG).w(e, "DNS pre-resolve failed")
            }
        }
    }
    
    /**
     * Start chromium engine
     */
    @SuppressLint("PrivateApi")
    private fun startChromiumEngine() {
        try {
            val startTime = SystemClock.uptimeMillis() 
            // WebViewFactory is a hidden framework class, hence the reflection and the PrivateApi
            // suppression. ReflectHelper returns null on any failure; the engine call is then
            // skipped, but a completion time is still logged.
            val webViewFactoryClass = Class.forName(WEB_VIEW_FACTORY_CLASS_NAME)
            val webViewFactoryProvider = ReflectHelper.invokeStaticMethod<Any>(
                webViewFactoryClass,
                FACTORY_METHOD_NAME_GET_PROVIDER
            )

            webViewFactoryProvider?.apply {
                ReflectHelper.invokeMethod<Any>(
                    this,
                    "startYourEngines",
                    arrayOf(Boolean::class.javaPrimitiveType!!),
                    arrayOf(true)
                )
            }
            
            val endTime = SystemClock.uptimeMillis()
            val timeCost = endTime - startTime
            Timber.tag(TAG).i("Start chromium engine complete: $timeCost ms")
        } catch (e: Throwable) {
            Timber.tag(TAG).e(e, "Start chromium engine error")
        }
    }
    
    /**
     * Cleanup resources
     */
    fun cleanup() {
        try {
            // shutdownNow interrupts a running lookup and drops queued ones. A preloadWebView call
            // after this gets no DNS warm-up.
            dnsExecutor.shutdownNow()
            WebViewPool.cleanup()
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Cleanup error")
        }
    }

    /**
     * Preload WebView optimizations
     */
    fun preloadWebView(application: Application) {
        try {
            // The handler runs on the main thread the first time the queue has no due messages, so
            // the work follows startup work instead of competing with it. The engine starts first,
            // then the pool is filled, and DNS is only queued to the background thread. The
            // surrounding try covers registration only, not the later run.
            application.mainLooper?.queue?.addIdleHandler {
                // Start WebView engine
                startChromiumEngine()
                
                // Pre-create WebView in pool
                WebViewPool.preload(application)
                
                // Pre-resolve DNS
                preDnsResolve()
                
                false // Remove idle handler after execution
            }
        } catch (e: Throwable) {
            Timber.tag(TAG).e(e, "preloadWebView error ")
        }
    }

}
