/*
 * Hosts the app's web front end in a pooled BridgeWebView and connects page events to the
 * IndexActivity. The constructor takes a WebView from WebViewPool and registers named JS bridge
 * handlers, and attachWebView then configures it, installs pageWebViewClient and the chrome
 * client, and loads the configured site. Requests the page makes go through
 * shouldInterceptRequest. Depending on how UrlCheckUtils classifies them, they start or end a
 * game, log the user out, or are answered from WebViewUtil's replaced resources. gameOption,
 * progress and isReloading are shared across these callbacks. The activity must forward its
 * activity results to onActivityResult so that file chooser requests finish.
 */
package com.torbedex.app.helper

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.core.content.FileProvider

import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.cache.CacheHelper
import com.torbedex.app.common.isCookieManagerAvailable
import com.torbedex.app.common.isValidValue
import com.torbedex.app.common.openLink
import com.torbedex.app.common.toJsonObject
import com.torbedex.app.constants.Config
import com.torbedex.app.constants.GameProvider
import com.torbedex.app.constants.LoginMode
import com.torbedex.app.model.GameOptionData
import com.torbedex.app.utils.AppUtils
import com.torbedex.app.utils.DataReportUtils
import com.torbedex.app.utils.DownloadUtils
import com.torbedex.app.utils.JavaScriptInterface
import com.torbedex.app.utils.LogEventData
import com.torbedex.app.utils.PermissionCallback
import com.torbedex.app.utils.PermissionUtil
import com.torbedex.app.utils.UrlCheckUtils
import com.torbedex.app.utils.UrlContains
import com.torbedex.app.utils.WebViewPool
import com.torbedex.app.utils.WebViewUtil
import com.onesignal.OneSignal
import com.zing.zalo.zalosdk.oauth.ZaloSDK

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import timber.log.Timber

import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Helper class for managing WebView and game lifecycle
 */
class GameHelper(val activity: IndexActivity) {

    // File chooser
    var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds a "file:" path set by onShowFileChooser. onActivityResult uses it as the picked file
     * when the returned intent carries no data string, which happens after a camera capture.
     */
    var cameraPhotoPath: String? = null
    /**
     * Passed to startActivityForResult in launchFileChooser and matched in onActivityResult.
     * Results with any other code are ignored here.
     */
    val fileChooserRequestCode = 1000

    // Progress animation
    private var progressAnimator: ValueAnimator? = null
    /**
     * Holds the highest progress value animated so far. updateProgress never moves it backwards,
     * and only clearCacheAndReload resets it to 0.
     */
    private var progress = 0

    // User agent
    private val userAgentSuffix = "th1games_v${AppUtils.getVersion()}"

    // API path
    val apiPath = "/v1/SOK/"

    // Game state
    var gameOption: GameOptionData? = null
    /**
     * Marks that a version mismatch has already caused a cache clear and reload. This class only
     * ever sets it to true, so any later check reports an outcome and does not reload again.
     */
    var isReloading = false

    // WebView
    var bridgeWebView: BridgeWebView? = null
        /**
         * Only createBridgeWebView and release change the WebView reference.
         */
        private set
    /**
     * Assigned in the second init block. Both init blocks run during construction, so
     * attachWebView always sees it set.
     */
    private var webChromeClient: WebChromeClient? = null

    // URL contains checker
    val urlContains = UrlContains()

    // Bridge client
    private val bridgeClient by lazy { BridgeWebViewClient(bridgeWebView) }

    /**
     * Runs before the property initializers and the init block below it. Handler registration only
     * stores lambdas, so it does not need the clients built later.
     */
    init {
        bridgeWebView = createBridgeWebView()
    }

    /**
     * Create and configure BridgeWebView
     */
    private fun createBridgeWebView(): BridgeWebView? {
        // Release any existing WebView first
        bridgeWebView?.let { existingWebView ->
            WebViewPool.release(existingWebView)
            // Clearing the field first means a failed acquire leaves it null, not pointing at a
            // released view.
            bridgeWebView = null
        }

        try {
            // When this check fails, the error is reported and null is returned. Every later call
            // then goes through bridgeWebView?. and does nothing.
            if (isCookieManagerAvailable()) {
                // Acquire WebView from pool
                bridgeWebView = WebViewPool.acquire(activity)

                // Register JavaScript handlers
                registerJsHandlers()
            } else {
                activity.onWebError(99)
            }
        } catch (e: Exception) {
            // Any exception from acquiring the WebView or registering handlers is reported with
            // the same error code as an unavailable cookie manager.
            Timber.tag("DEBUG").d("Failed to load WebView provider: No WebView installed")
            activity.onWebError(99)
        }
        return bridgeWebView
    }


    /**
     * Load URL with cache invalidation
     */
    private fun BridgeWebView.loadUrlNoCache(url: String) {
        // The header only goes on the top-level request passed to loadUrl. Subresources still
        // follow the WebView cache mode.
        val headers = mapOf("Cache-Control" to "no-cache")
        loadUrl(url, headers)
    }


    /**
     * Handle file chooser result
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null results array tells the WebView the selection was cancelled. It is sent on any
        // non-OK result and when no URI is available.
        if (requestCode == fileChooserRequestCode) {
            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK) {
                // A gallery pick returns its URI in the data string. A camera capture returns
                // none, so the path recorded before the capture is used instead.
                data?.dataString?.let {
                    results = arrayOf(Uri.parse(it))
                } ?: run {
                    cameraPhotoPath?.let {
                        results = arrayOf(Uri.parse(it))
                    }
                }
            }
            fileCallback?.onReceiveValue(results)
            // The callback accepts only one value. Clearing it keeps a later result or chooser
            // from calling it a second time.
            fileCallback = null
        }
    }

    /**
     * Handle game start event
     */
    fun handleGameStart(url: Uri) {
        // Only the query parameters carry information, and the other positional fields get zero,
        // empty or null values. For example, a URL with provider_id=12&game_id=5 gives providerId
        // "12" and gameId "5". Parameters that are absent come back as null.
        val gameOptionData = GameOptionData(
            0,
            "",
            0,
            null,
            0,
            url.getQueryParameter("provider_id"),
            url.getQueryParameter("game_id"),
            url.getQueryParameter("gametype_id"),
            url.getQueryParameter("mapping_id"),
            url.getQueryParameter("lang"),
            url.getQueryParameter("return_url"),
            0L,
            ""
        )
        // shouldInterceptRequest uses this value to choose provider and game for replaced
        // resources until onGameEnded clears it.
        gameOption = gameOptionData

        Timber.tag("H5Cache").d("🏆GAME START🏆 providerId::${gameOption?.providerId} game_id::${gameOption?.gameId} gametype_id::${gameOption?.gameTypeId}")
        activity.onGameStarted(gameOptionData)
    }

    /**
     * Setup and attach WebView
     */
    fun attachWebView(rootView: ViewGroup) {
        // The error handlers compare failing URLs against this same value, so only failures of the
        // top-level site are reported as web errors.
        val siteUrl = Config.getPwaSite()
        Timber.tag("DEBUG").d("PWA SITE URL📝 : $siteUrl ")

        bridgeWebView?.let { webView ->
            webView.layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            rootView.addView(webView)

            configureWebView(webView)

            // pageWebViewClient handles interception, navigation and errors. The chrome client
            // handles progress, dialogs, file choosing and popups.
            webView.webViewClient = pageWebViewClient
            webView.webChromeClient = webChromeClient

            // Set cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

            // Page scripts can reach JavaScriptInterface through the global name Android.
            webView.addJavascriptInterface(
                JavaScriptInterface(activity),
                "Android"
            )

            // Every download the page starts goes through downloadBlob and its JavaScript
            // conversion, not a system download.
            webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                downloadBlob(webView, url, userAgent, contentDisposition, mimetype, contentLength)
            }
            loadUrl(siteUrl)
        }
    }

    /**
     * Load URL in the WebView
     */
    fun loadUrl(url: String) {
        // Does nothing when the WebView was never acquired or has already been released.
        bridgeWebView?.loadUrl(url)
    }

    /**
     * Release WebView resources
     */
    fun release() {
        // createBridgeWebView is only called from init, so after release this helper's WebView
        // calls all do nothing.
        WebViewPool.release(bridgeWebView)
        bridgeWebView = null
    }

    /**
     * Register JavaScript handlers
     */
    private fun registerJsHandlers() {
        // The page calls each handler by name through the bridge. Only getAuth sends a value back
        // to the page.
        bridgeWebView?.apply {
            registerHandler("getAuth") { data, function ->
                val account = SharedHelper.getAccount() ?: ""
                Timber.tag("JSBridge").d("getAuth")
                function.onCallBack(account)
            }
            registerHandler("saveAuth") { data, _ ->
                Timber.tag("JSBridge").d("saveAuth")
                SharedHelper.setAccount(data)
            }
            registerHandler("resetAuth") { data, _ ->
                SharedHelper.setAccount(null)
                Timber.tag("JSBridge").d("resetAuth $data")
            }
            registerHandler("clearCache") { data, _ ->
                Timber.tag("JSBridge").d("clearCache")
                // Deletes the cached files under the key "SOK" for the PWA version currently
                // stored.
                CacheHelper.delAllCache(
                    "SOK", activity,
                    SharedHelper.getPwaVersion()
                )
            }
            registerHandler("openUrl") { data, _ ->
                Timber.tag("JSBridge").d("openUrl $data")
                openUrlFromJs(data)
            }
            registerHandler("pushEvents") { data, _ ->
                Timber.tag("JSBridge").d("pushEvents $data")
                // Payloads that do not give a JSON object with an "event" key are dropped without
                // logging.
                data?.toJsonObject()?.takeIf { it.has("event") }?.let { json ->
                    DataReportUtils.logEvent(json)
                }
            }
            registerHandler("sentTags") { data, _ ->
                Timber.tag("JSBridge").d("sentTags $data")
                data?.toJsonObject()?.let { json ->
                    DataReportUtils.sentTags(json)
                }
            }
            registerHandler("uidSite") { data, _ ->
                Timber.tag("JSBridge").d("uidSite $data")
                data?.toJsonObject()?.takeIf { it.has("id") }?.let { json ->
                    val oneSignalId = json.optString("id")
                    oneSignalId?.let {
                        // Links the device's push subscription to the id that the page supplies.
                        OneSignal.setExternalUserId(it)
                    }
                }
            }


            registerHandler("badgeNumber") { data, _ ->
                Timber.tag("JSBridge").d("badgeNumber $data")
                updateBadgeNumber(data)
            }

            // Both keys write the same stored referral code. If a payload has valid "referralCode"
            // and "ac" values, "ac" is handled second and its value is the one that stays.
            registerHandler("updateAppStorage") { data, _ ->
                Timber.tag("JSBridge").d("updateAppStorage $data")
                data?.toJsonObject()?.takeIf { it.has("referralCode") }?.let { json ->
                    val referralCode = json.optString("referralCode")
                    if (referralCode.isValidValue()) {
                        SharedHelper.setReferralCode(referralCode)
                    }
                }
                data?.toJsonObject()?.takeIf { it.has("ac") }?.let { json ->
                    val referralCode = json.optString("ac")
                    if (referralCode.isValidValue()) {
                        SharedHelper.setReferralCode(referralCode)
                    }
                }
            }
            registerHandler("pwaVersion") { data, _ ->
                Timber.tag("JSBridge").d("pwaVersion $data")
                data?.toJsonObject()?.takeIf { it.has("version") }?.let { json ->
                    val version = json.optString("version")
                    // The page reports its own version, and checkWebPageVersion compares it with
                    // the one fetched remotely.
                    checkWebPageVersion(version)
                }
            }
        }
    }

    /**
     * Update progress bar with animation
     */
    private fun updateProgress(newProgress: Int) {
        // Progress only moves forward. With progress at 70, a report of 40 is ignored and a report
        // of 90 animates from 70 to 90 over 500 ms. Once 100 is reached, later loads are ignored
        // until clearCacheAndReload resets it.
        if (newProgress <= progress) return

        // Cancelling the running animator stops two animators writing progress at once. The new
        // one starts from wherever the old one stopped.
        progressAnimator?.takeIf { it.isRunning }?.cancel()

        progressAnimator = ValueAnimator.ofInt(progress, newProgress).apply {
            duration = 500L
            addUpdateListener { animation ->
                progress = animation.animatedValue as Int

                // Update ViewModel
                activity.mViewModel?.progress?.value = progress

                // Reaching 100 ends the loading state: the dialog is dismissed and the activity is
                // told the page finished.
                if (progress >= 100) {
                    progressAnimator?.cancel()
                    Timber.tag("DEBUG").d("⭕onProgressChanged 100")
                    activity.dismissDialog()
                    activity.onPageFinished()
                }
            }
        }
        progressAnimator?.start()
    }

    /**
     * Update app badge number
     */
    private fun updateBadgeNumber(data: String?) {
        data?.toJsonObject()?.takeIf { it.has("badgeNumber") }?.let { json ->
            val badge = json.optInt("badgeNumber")
            activity.applicationContext?.let {
                ShortcutBadger.applyCount(it, badge)
            }
        }
    }

    /**
     * Configure WebView settings
     */
    private fun configureWebView(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            setLoadWithOverviewMode(false)
            // Multiple-window support together with automatic window opening is what routes
            // window.open calls to onCreateWindow.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true

            // Performance optimizations
            cacheMode = WebSettings.LOAD_DEFAULT
            // Images stay blocked until onPageFinished calls unblockNetworkImages at full
            // progress, so they load after the document. Automatic loading stays on so they appear
            // once unblocked.
            blockNetworkImage = true
            loadsImagesAutomatically = true
            setRenderPriority(WebSettings.RenderPriority.HIGH)

            // Content settings
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = true

            // User agent
            userAgentString = buildUserAgent(userAgentString)

            textZoom = 100
        }

        // Enable hardware acceleration
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Disable scrollbars
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // Together with the disabled scrollbars, this makes the page behave like a fixed app
        // screen with no overscroll glow.
        webView.overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * Build custom user agent string
     */
    fun buildUserAgent(originalUA: String): String {
        var newUA = originalUA

        // Removes the first "Build...;" segment and any "UCBrowser" text, then appends the app
        // suffix. For example, "Mozilla/5.0 (Linux; Android 13; Pixel Build/TQ3A; wv)" loses
        // "Build/TQ3A;" and ends with " th1games_v" plus the app version.
        if (newUA.contains("Build")) {
            val buildValue = "${Regex("Build(.*?);").find(newUA)?.value}"
            newUA = newUA.replace(buildValue, "")
        }
        newUA = newUA.replace("UCBrowser".toRegex(), "")

        return "$newUA $userAgentSuffix"
    }

    /**
     * Open URL from JavaScript
     */
    private fun openUrlFromJs(data: String?) {
        // A url of "line" builds a link from officialLineAt with uidSite appended. Any other url
        // value opens shareLink, and only when it is non-empty.
        data?.toJsonObject()?.takeIf { it.has("url") }?.let { json ->
            when (json.optString("url")) {
                "line" -> {
                    val lineUid = json.optString("uidSite")
                    val lineId = json.optString("officialLineAt")
                    activity.openLink(Config.buildLineUrl(lineId) + lineUid)
                }

                else -> json.optString("shareLink")?.takeIf { it.isNotEmpty() }
                    ?.let { activity.openLink(it) }
            }
        }
    }

    /**
     * Create temp image file for camera
     */
    private fun createImageFile(): File {
        // createTempFile adds a unique suffix, so two captures in the same second still get
        // separate files. IOException from it is caught by the caller.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Clear cache and reload WebView
     */
    private fun clearCacheAndReload() {
        bridgeWebView?.let { webView ->
            val url = webView.url ?: return
            webView.clearCache(true)
            // Resetting progress lets the new load animate from 0 again. Setting isLoading makes
            // shouldInterceptRequest report each file as it loads.
            progress = 0
            activity.mViewModel?.isLoading?.value = true
            webView.loadUrlNoCache(url)
        }
    }

    /**
     * Check PWA version and reload if needed
     */
    fun checkWebPageVersion(currentVersion: String) {
        // The remote version arrives through a callback. If either version is empty, nothing is
        // reported. A mismatch with no earlier reload clears the cache and reloads. A mismatch
        // after a reload reports FAILED. A match after a reload reports SUCCESS. A match with no
        // reload reports NO CACHE.
        DownloadUtils.getPwaVersion { newVersion ->
            if (currentVersion.isNotEmpty() && newVersion?.isNotEmpty() == true) {
                if (currentVersion != newVersion) {
                    if (isReloading) {
                        Timber.tag("DEBUG").d("🎉🎉🎉 PWA 版本不同，但已清除過快取")
                        // 透過 DataReportUtils 上報清除失敗的事件
                        DataReportUtils.sendLogEvent(
                            "pwa_version_cached",
                            LogEventData("STATUS", "FAILED"),
                            LogEventData("NEW_VERSION", newVersion),
                            LogEventData("CURRENT_VERSION", currentVersion)
                        )
                    } else {
                        Timber.tag("DEBUG").d("🎉🎉🎉 PWA 版本不同，清除快取並重新載入網頁")
                        isReloading = true
                        clearCacheAndReload()
                    }
                } else if (isReloading) {
                    Timber.tag("DEBUG").d("🎉🎉🎉 清快取成功 已是最新版本：$currentVersion")
                    // 透過 DataReportUtils 上報清除成功的事件
                    DataReportUtils.sendLogEvent(
                        "pwa_version_cached",
                        LogEventData("STATUS", "SUCCESS"),
                        LogEventData("CURRENT_VERSION", currentVersion)
                    )
                } else {
                    Timber.tag("DEBUG").d("🎉🎉🎉 版本相同：$currentVersion")
                    // 透過 DataReportUtils 上報無快取的事件
                    DataReportUtils.sendLogEvent(
                        "pwa_version_cached",
                        LogEventData("STATUS", "NO CACHE"),
                        LogEventData("CURRENT_VERSION", currentVersion)
                    )
                }
            }
        }
    }

    /**
     * WebView Client for popup windows
     */
    val popupWebViewClient: WebViewClient = object : WebViewClient() {
            // A popup WebView never shows content itself: it returns true for every URL and sends
            // the URL outside the app. For Facebook URLs it first tries sharing and falls back to
            // opening the link.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                when (UrlCheckUtils.checkOnCreateWindow(url)) {
                    urlContains.M_FACEBOOK, urlContains.MOBILE_FACEBOOK -> {
                        if (!activity.shareToFacebook(url)) {
                            activity.openLink(url)
                        }
                    }

                    else -> activity.openLink(url)
                }
                return true
            }
        }

    /**
     * Main WebView Client for page handling
     */
    val pageWebViewClient: WebViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                // Some pages report finished before all content has arrived. Bridge setup and
                // image unblocking run only when progress is 100.
                if (view.progress == 100) {
                    Timber.tag("DEBUG").d("⭕onPageFinished")
                    try {
                        bridgeClient.onPageFinished(view, url)
                        unblockNetworkImages()
                    } catch (e: Exception) {
                        Timber.tag("DEBUG").d("❎mBridgeWebViewClient onPageFinish Fail")
                    }
                } else {
                    Timber.tag("DEBUG").d("❎onPageFinished")
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Forwards to the bridge client so its page-start handling still runs while this
                // client overrides the callbacks.
                bridgeClient.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                Timber.tag("DEBUG").d("onReceivedError ❎$errorCode $failingUrl")
                // This older callback reports the error only when the host lookup for the site URL
                // itself fails. Other failures are only logged.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP && failingUrl == Config.getPwaSite()) {
                    activity.onWebError(-2)
                }
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

        /**
         * Handle HTTP errors
         */
        override fun onReceivedHttpError(
            view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?
        ) {
            Timber.tag("DEBUG").d("onReceivedHttpError ❎${errorResponse?.statusCode} ${request?.url}")

            // HTTP errors on the site URL report the status, or 0 when there is no response.
            // Elsewhere, an error on a game-play URL ends the game, and an error on a Facebook
            // callback goes back a page.
            request?.url?.let { url ->
                if (url.toString() == Config.getPwaSite()) {
                    activity.onWebError(errorResponse?.statusCode ?: 0)
                } else {
                    when (UrlCheckUtils.checkReceiveHttpError(request)) {
                        urlContains.GAME_PLAY -> onGameEnded()
                        urlContains.FACEBOOK_CALLBACK -> bridgeWebView?.goBack()
                        else -> {}
                    }
                }
            }
        }


            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                Timber.tag("onReceivedSslError").d("${error.url} ${error.certificate}")
                DataReportUtils.sendLogEvent("ssl_certificate_error", LogEventData("URL", error.url.toString()), LogEventData("CERTIFICATE",error.certificate.toString()))
                // Cancelling the handler stops the load after the certificate details are logged.
                handler.cancel()
            }

            // WebView calls this off the main thread, which is why the current file is sent with
            // postValue, not a direct assignment.
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest
            ): WebResourceResponse? {
                val check = urlContains
                val isLoading = activity.mViewModel?.isLoading?.value == true

                if (isLoading) {
                    activity.mViewModel?.currentFile?.postValue(request.url.toString())
                }

                var result: WebResourceResponse? = null

                // Game-play, game-logout and user-logout matches only cause side effects and leave
                // result null, so those requests still go to the network.
                result = when (UrlCheckUtils.checkInterceptRequest(request)) {
                    check.GAME_PLAY -> {
                        handleGameStart(request.url)
                        result
                    }

                    check.GAME_LOGOUT -> {
                        onGameEnded()
                        result
                    }

                    check.USER_LOGOUT -> {
                        CookieManager.getInstance()
                            .setCookie(Config.getSiteUrl(), "cuora_SOK=;")
                        CookieManager.getInstance().flush()
                        ZaloSDK.Instance.unauthenticate()
                        // Clear user account
                        SharedHelper.setAccount(null)
                        result
                    }

                    // Game icons are answered from the IMAGES provider's replaced resources.
                    check.GAME_ICON, check.GAME_DEFAULT_ICON -> {
                        val url = request.url.toString()
                        WebViewUtil.getReplacedWebResourceResponse(
                            activity, url, GameProvider.IMAGES.id
                        )
                    }

                    check.ELSE -> {
                        // POST requests, API paths and health checks are never replaced and go to
                        // the network as normal.
                        if ("POST" == request.method) {
                            return super.shouldInterceptRequest(view, request)
                        }

                        if (request.url.toString().contains(apiPath)) {
                            return super.shouldInterceptRequest(view, request)
                        }
                        if (request.url.toString().contains("/health?ts")) {
                            return super.shouldInterceptRequest(view, request)
                        }

                        if (!request.url.toString().contains(Config.baseUrl)) {
                            Timber.tag("H5Cache")
                                .d("⭕shouldInterceptRequest: url = ${request.url}")
                        }
                        // Copying to a local value lets the null check smart-cast, since
                        // gameOption is a var that other callbacks can change.
                        val option = gameOption
                        if (option != null) {
                            WebViewUtil.getReplacedWebResourceResponse(
                                activity,
                                request.url.toString(),
                                option.providerId,
                                option.gameId
                            )
                        } else {
                            // Use the configured PWA provider id when one is set
                            val provider = GameProvider.PWA
                            // This assignment changes the shared GameProvider.PWA entry, so the
                            // configured id stays in place for every later request.
                            if (!Config.pwaProviderId.isNullOrEmpty()) {
                                provider.id = Config.pwaProviderId!!
                            }
                            WebViewUtil.getReplacedWebResourceResponse(
                                activity,
                                request.url.toString(),
                                provider.id
                            )
                        }
                    }

                    else -> result
                }

                // Every intercepted request's Authorization header overwrites the stored user
                // token.
                request.requestHeaders?.let {
                    if (it.containsKey("Authorization")) {
                        it["Authorization"]?.let { token ->
                            SharedHelper.setUserToken(token)
                        }
                    }
                    if (it.containsKey("X-TH1GAMES-PLATFORM")) {
                        it["X-TH1GAMES-PLATFORM"] = "app"
                    }
                }

                // A null result means WebView loads the resource from the network.
                return result ?: super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                // Handle Facebook and Zalo login
                return when (UrlCheckUtils.checkOverrideUrl(request)) {
                    urlContains.FACEBOOK_LOGIN -> {
                        activity.onLogin(LoginMode.Facebook)
                        true
                    }

                    urlContains.ZALO_LOGIN -> {
                        activity.onLogin(LoginMode.Zalo)
                        true
                    }

                    else -> bridgeClient.shouldOverrideUrlLoading(view, request)
                }
            }

            // Unlike the older overload, this one does not call super and only reports host lookup
            // failures of the main frame on the site URL.
            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError
            ) {
                val errorCode = error.errorCode

                Timber.tag("DEBUG").d("onReceivedError ❎$errorCode ${request?.url}")

                request?.let {
                    if (it.isForMainFrame && errorCode == WebViewClient.ERROR_HOST_LOOKUP && it.url.toString() == Config.getPwaSite()) {
                        activity.onWebError(-2)
                    }
                }
            }
        }

    /**
     * Main WebChromeClient handling progress and file chooser
     */
    init {
        // Runs after the client properties above are initialized, so onCreateWindow can use
        // popupWebViewClient and pageWebViewClient.
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                Timber.tag("DEBUG").d("❌onProgressChanged $newProgress")
                updateProgress(newProgress)
            }

            override fun onJsAlert(
                view: WebView?, url: String?, message: String, result: JsResult?
            ): Boolean {
                // Alerts are confirmed without showing anything, so page scripts are never blocked
                // by them.
                result?.confirm()
                return true
            }

            override fun onJsConfirm(
                view: WebView, url: String?, message: String, result: JsResult
            ): Boolean {
                AlertDialog.Builder(view.context).apply {
                    setMessage(message)
                    setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                    setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
                    // Dismissing the dialog with back still cancels the result. Without this, the
                    // page's confirm call would never return.
                    setOnCancelListener { dialog ->
                        dialog.dismiss()
                        result.cancel()
                    }
                    show()
                }
                return true
            }

            override fun onJsBeforeUnload(
                view: WebView?, url: String?, message: String?, result: JsResult
            ): Boolean {
                // Leaving a page is always allowed, with no prompt.
                result.confirm()
                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                // Any chooser still waiting gets null first, so WebView is not left waiting on it.
                fileCallback?.let {
                    it.onReceiveValue(null)
                    fileCallback = null
                }
                fileCallback = filePathCallback

                PermissionUtil.requestCameraPermission(activity, object : PermissionCallback {
                    override fun onPermission(isGranted: Boolean) {
                        // Denied permission cancels the chooser outright, with no gallery offered.
                        if (!isGranted) {
                            fileCallback?.onReceiveValue(null)
                            fileCallback = null
                        } else {
                            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            var cameraIntent: Intent? = takePictureIntent
                            if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
                                var photoFile: File?
                                try {
                                    photoFile = createImageFile()
                                    takePictureIntent.putExtra("PhotoPath", cameraPhotoPath)
                                } catch (ex: IOException) {
                                    ex.printStackTrace()
                                    photoFile = null
                                }

                                if (photoFile != null) {
                                    // The "file:" prefix makes Uri.parse in onActivityResult
                                    // produce a file URI for the saved photo.
                                    cameraPhotoPath = "file:" + photoFile.absolutePath

                                    var photoUri: Uri? =
                                        FileProvider.getUriForFile(activity, "com.sok.app.fileProvider", photoFile)
                                    if (photoUri == null) {
                                        photoUri = Uri.fromFile(photoFile)
                                    }
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                                } else {
                                    // No camera intent when the photo file could not be created
                                    cameraIntent = null
                                }
                            }
                            launchFileChooser(cameraIntent)
                        }
                    }
                })
                return true
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                activity.let {
                    val webView = WebView(it)
                    // In browser-payment mode, the popup is handed over but never shown, and
                    // popupWebViewClient opens its first URL outside the app.
                    if (it.appPaymentInBrowser()) {
                        webView.webViewClient = popupWebViewClient
                        (resultMsg!!.obj as WebView.WebViewTransport).webView = webView
                        resultMsg.sendToTarget()
                    } else {
                        webView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        with(webView.settings) {
                            javaScriptEnabled = true

                            setSupportMultipleWindows(true)
                            javaScriptCanOpenWindowsAutomatically = true

                            domStorageEnabled = true
                            allowFileAccess = true
                        }
                        webView.isFocusable = true
                        webView.isFocusableInTouchMode = true

                        webView.webViewClient = pageWebViewClient
                        // Closing the window from script hides it and removes it from the parent
                        // WebView it was added to.
                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onCloseWindow(window: WebView) {
                                window.visibility = View.GONE
                                view?.removeView(window)
                            }
                        }

                        view?.addView(webView)
                        (resultMsg!!.obj as WebView.WebViewTransport).webView = webView
                        resultMsg.sendToTarget()
                    }
                }

                return true
            }
        }
    }

    /**
     * Unblock network images
     */
    fun unblockNetworkImages() {
        // Reverses the image blocking set in configureWebView.
        bridgeWebView?.settings?.blockNetworkImage = false
    }

    /**
     * Launch the file chooser with an optional camera intent.
     */
    private fun launchFileChooser(takePictureIntent: Intent?) {
        // Offers picking an image, plus the camera capture as an extra option when one was
        // prepared.
        val chooserIntent = Intent(Intent.ACTION_PICK, null).apply {
            type = "image/*"
        }

        val extraInitialIntents = takePictureIntent?.let { arrayOf(it) } ?: emptyArray()
        val fullIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, chooserIntent)
            putExtra(Intent.EXTRA_INITIAL_INTENTS, extraInitialIntents)
        }

        // The result comes back to the activity, which must pass it to onActivityResult.
        activity.startActivityForResult(fullIntent, fileChooserRequestCode)
    }

    /**
     * Handle game end event
     */
    fun onGameEnded() {
        Timber.tag("DEBUG").d("🎲GAME ENDED🎲")
        // Clearing gameOption sends later resource replacement back to the PWA provider.
        gameOption = null
        activity.onGameLogout()
    }

    /**
     * Download blob file using JavaScript bridge
     */
    private fun downloadBlob(
        webView: BridgeWebView,
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // The blob is not fetched natively. The URL is turned into JavaScript by
        // JavaScriptInterface and run in the page itself.
        webView.loadUrl(
            JavaScriptInterface.getBase64StringFromBlobUrl(url!!)
        )
    }

}
