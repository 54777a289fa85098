/*
 * Hosts the app's web content in a WebView run by GameHelper and ties it to site configuration,
 * social sign-in and device events. The view model's site config sets the loaded site URL, drives
 * update checks and supplies the SDK app ids once. A successful sign-in fills accountData, which
 * the view model turns into login data; the login token then reloads the page and the account is
 * saved. Navigator callbacks switch orientation between game and non-game states, and activity
 * results are passed on to the Zalo SDK, the Facebook helpers and GameHelper.
 */
package com.torbedex.app.activity.view

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebView
import androidx.core.view.children
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.share.widget.ShareDialog
import com.google.gson.Gson
import com.torbedex.app.activity.MessageDialog
import com.torbedex.app.activity.NetErrorDialog
import com.torbedex.app.activity.WebErrorDialog
import com.torbedex.app.activity.viewmodel.IndexViewModel
import com.torbedex.app.base.BaseApplication
import com.torbedex.app.base.BaseLifeCycleActivity
import com.torbedex.app.cache.CacheHelper
import com.torbedex.app.common.buildUrlWithToken
import com.torbedex.app.common.openLink
import com.torbedex.app.common.showToast
import com.torbedex.app.common.utils.UpdateApp
import com.torbedex.app.constants.Config
import com.torbedex.app.constants.LoginMode
import com.torbedex.app.databinding.ActivityIndexBinding
import com.torbedex.app.helper.BranchHelper
import com.torbedex.app.helper.GameHelper
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.helper.WebViewKeyboardHelper
import com.torbedex.app.model.Account
import com.torbedex.app.model.AccountBean
import com.torbedex.app.model.ConfigBean
import com.torbedex.app.model.ErrorBean
import com.torbedex.app.model.GameOptionData
import com.torbedex.app.model.LoginResultBean
import com.torbedex.app.signIn.FacebookHelper
import com.torbedex.app.signIn.SignInResponse
import com.torbedex.app.signIn.ZaloHelper
import com.torbedex.app.tool.AppTool
import com.torbedex.app.utils.CheckAppExist
import com.torbedex.app.utils.DataReportUtils
import com.torbedex.app.utils.DownloadUtils
import com.torbedex.app.utils.PerformanceType
import com.torbedex.app.utils.PermissionUtil
import com.torbedex.app.utils.ShareUtils
import com.sok.app.R
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import io.branch.referral.Branch
import timber.log.Timber

class IndexActivity : BaseLifeCycleActivity<IndexViewModel, ActivityIndexBinding>(),
    IndexNavigator, SignInResponse{
    /**
     * True between onGameStarted and onGameLogout.
     */
    var mIsPlayingGame: Boolean = false
    private val mZaloHelper:ZaloHelper by lazy {  ZaloHelper(this,this) }
    private val mFbHelper:FacebookHelper by lazy {  FacebookHelper(this,this) }
    /**
     * A single mutable account: onSignInSuccess fills it, appLogin receives it, and the mLoginData
     * observer serializes it into SharedHelper.
     */
    private val accountData by lazy { AccountBean() }
    private val branchHelper by lazy { BranchHelper(this) }
    private val gameHelper by lazy { GameHelper(this) }
    /**
     * Holds only the first non-null site config; later configs do not replace it, so SDK app ids
     * are applied once per activity.
     */
    var mConfigBean: ConfigBean? = null
    /**
     * Set only by shareToFacebook, so that share results reach this callback manager in
     * onActivityResult.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Restores the login from the JSON saved by the mLoginData observer. Facebook logs in again
     * only when the SDK is initialized and already authenticated. Zalo always retries, and any
     * other provider does nothing. Gson parse errors propagate to the try block in initView.
     */
    private fun checkAutoLogin(){
        val data  = SharedHelper.getAccount()
        if(data != null){
            val account = Gson().fromJson(data, Account::class.java)
            when (account?.provider) {
                LoginMode.Facebook.mode -> {
                    if(FacebookSdk.isInitialized() && mFbHelper.isAuthenticate){
                        mFbHelper.logInAndGetUser()
                    }
                }
                LoginMode.Zalo.mode -> {
                    mZaloHelper.loginZalo()
                }
            }
        }
    }

    /**
     * Forces a re-layout of the GameFrame iframe after delayMs. The script shrinks the iframe by
     * 1px and clears the inline size 100ms later, so the page reflows at the new dimensions. It
     * does nothing if the element is missing.
     */
    private fun notifyWebViewResize(webView: WebView, delayMs: Long = 300) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            webView.evaluateJavascript(
                """(function() {
    var iframe = document.getElementById('GameFrame');
    if (!iframe) return;

    // 取得目前尺寸
    var originalWidth = iframe.style.width || iframe.offsetWidth + 'px';
    var originalHeight = iframe.style.height || iframe.offsetHeight + 'px';

    // 先縮小 1px
    iframe.style.width = "calc(" + originalWidth + " - 1px)";
    iframe.style.height = "calc(" + originalHeight + " - 1px)";

    // 稍後再恢復原始尺寸，觸發真正的 reflow
    setTimeout(function() {
        iframe.style.width = null; // 清除樣式以恢復原始寬度
        iframe.style.height = null; // 清除樣式以恢復原始寬度
    }, 100);
})();""",
                null
            )
        }, delayMs)
    }

    /**
     * Returns false whenever a game option is set. Otherwise it follows the site config flag and
     * defaults to true while no config has loaded. onKeyDown handles back itself only when this
     * returns false.
     */
    fun appPaymentInBrowser():Boolean{
        if(gameHelper.gameOption != null){
            return false
        }
        return mViewModel.mSiteConfig?.value?.getAppPaymentInBrowser()?: true
    }
    fun goBrowser() {
        val url = Config.getPwaSite()
        openLink(url)
    }
    override fun initDataObserver() {
        mViewModel.mSiteConfig.observe(this) {
            Timber.tag("DEBUG").d("mSiteConfig -> $it")
            if (it != null) {
                // Uses the app URL when it is non-empty, otherwise the pwa URL, otherwise the
                // current site URL.
                val site = it.urls.app.takeIf {app -> app?.isNotEmpty() == true } ?: it.urls.pwa ?: Config.getSiteUrl()
                val pwaUrl = Config.getSiteUrl()
                if(site?.replaceFirst("/$".toRegex(),"") != pwaUrl?.replaceFirst("/$".toRegex(),"")){
                    Config.customSiteUrl = site?.replaceFirst("/$".toRegex(),"")
                    reloadUrl(Config.getPwaSite())
                }
                UpdateApp.checkAndShowUpdate(this, it)
                // getConfig runs again on every resume and game logout, so this guard lets only
                // the first config set the SDK ids.
                if(mConfigBean == null){
                    mConfigBean = it
                    it.getZaloAppId()?.let {id ->
                        ZaloSDK.Instance.setApplicationID(id.toLong())
                    }
                    it.getFacebookAppId()?.let { id ->
                        FacebookSdk.setApplicationId(id)
                        // setApplicationId runs before sdkInitialize, so initialization uses the
                        // config's id.
                        FacebookSdk.sdkInitialize(this)
                    }
                }
            }

        }
        mViewModel.mLoginData.observe(this) {
            val url = buildUrlWithToken(it?.token)
            // The page is reloaded and the account saved only when a token URL is built;
            // checkAutoLogin reads that saved account on the next start.
            if (url != null) {
                reloadUrl(url)
                SharedHelper.setAccount(Gson().toJson(accountData))
            }
        }
    }

    override fun initView() {
        super.initView()
        // Registering as navigator and on the application instance comes before getConfig, whose
        // result reaches the mSiteConfig observer.
        mViewModel.setNavigator(this)
        BaseApplication.instance.mIndexActivity = this
        DataReportUtils.traceStart(PerformanceType.open_app)
        PermissionUtil.getInstance(this)?.requestPermission()
        mViewModel.getConfig()
        if ("Normal" == "BackgroundOnly") {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        mViewModel.showLogo.value = true
        val webView = mViewDataBinding.webViewBox
        gameHelper.attachWebView(webView)
        // postValue passes the starting orientation to the view model asynchronously.
        mViewModel.isLandscape.postValue(resources.configuration.orientation ==   Configuration.ORIENTATION_LANDSCAPE)
        // Auto-login failures, including a corrupt saved account, are only logged, so startup
        // continues.
        try {
            checkAutoLogin()
        }catch (err: java.lang.Exception){
            Timber.tag("ERROR").e(err,"Error checkAutoLogin")
        }
        CacheHelper.delCache("SOK",10,this,SharedHelper.getPwaVersion())
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each result goes to every SDK. The Facebook handlers run only when the SDK is
        // initialized, and their exceptions are logged so GameHelper still gets the result.
        ZaloSDK.Instance?.onActivityResult(this, requestCode, resultCode, data)
        try {
            if(FacebookSdk.isInitialized()){
                mFbHelper.onActivityResult(requestCode, resultCode, data)
                callbackManager?.onActivityResult(requestCode, resultCode, data)
            }
        } catch (e: Exception) {
            Timber.tag("Facebook").e(e,"Facebook SDK not initialized")
        }
        gameHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Waits 400ms instead of the default 300 before the iframe reflow.
        gameHelper.bridgeWebView?.let { notifyWebViewResize(it,400)}
    }
    override fun onDestroy() {
        super.onDestroy()
        gameHelper.release()
        UpdateApp.reset()
    }
    override fun onGameLogout() {
        // Leaving a game locks portrait and fetches config again, which can reload the site if its
        // URL changed.
        mIsPlayingGame = false
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        mViewModel.getConfig()
    }
    override fun onGameStarted(gameData: GameOptionData) {
        mIsPlayingGame = true
        // A game may rotate freely with the sensor.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (!appPaymentInBrowser()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // children is never null as a Sequence, so this check fails only when
                // bridgeWebView is null. Back removes every child view and drops the game option,
                // consuming the key.
                if (gameHelper.bridgeWebView?.children != null) {
                    // toList copies the children first, so removing views does not disturb the
                    // iteration.
                    gameHelper.bridgeWebView?.children?.toList()?.forEach { v ->
                        gameHelper.bridgeWebView?.removeView(v)
                    }
                    gameHelper.gameOption = null
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }
    /**
     * Facebook reuses an existing authentication if there is one and starts interactive sign-in
     * otherwise. Modes other than Zalo and Facebook are ignored.
     */
    fun onLogin(loginMode: LoginMode){
        when(loginMode){
            LoginMode.Zalo -> {
                mZaloHelper.loginZalo()
            }
            LoginMode.Facebook -> {
                if(FacebookSdk.isInitialized()){
                    if(mFbHelper.isAuthenticate){
                        mFbHelper.logInAndGetUser()
                    }else{
                        mFbHelper.performSignIn(this)
                    }
                } else {
                    baseContext?.let { it.showToast("Facebook Error") }
                }
            }
            else -> {
            }
        }
    }
    /**
     * Hides the loader and ends the open_app trace started in initView, then checks for a newer
     * pwa version.
     */
    fun onPageFinished(){
        mViewModel.isLoading.value = false
        DataReportUtils.traceStop(PerformanceType.open_app)
        DownloadUtils.getPwaVersionAndDownload(this)
    }
    override fun onRestart() {
        super.onRestart()
    }
    override fun onResume() {
        super.onResume()
        // Config is fetched again on every resume, so site changes apply without a restart.
        mViewModel.getConfig()
        AppTool.setFullScreen(this, true)
        UpdateApp.resumeUpdate(this)
    }
    override fun onSignInFail() {
        Timber.tag("ZaloHelper").d("onSignInFail")
    }
    /**
     * Copies the provider fields into the shared accountData. With a null bean, the previous
     * values go to appLogin unchanged.
     */
    override fun onSignInSuccess(loginBean: LoginResultBean?) {
        Timber.tag("ZaloHelper").d("onSignInSuccess")
        loginBean?.let {
            accountData.accessToken = it.accessToken
            accountData.email = it.email
            accountData.id = it.id
            accountData.name = it.name
            accountData.picture = it.picture
            accountData.provider = it.provider
        }
        mViewModel.appLogin(accountData)
    }
    override fun onStart() {
        super.onStart()
        // Branch session init takes the launching intent's data as its link data. The keyboard
        // layout listener is added here and removed in onStop, so it is active only between start
        // and stop.
        Branch.sessionBuilder(this)
            .withCallback(branchHelper.getBranchReferralInitListener())
            .withData(this.intent?.data)
            .init()
        WebViewKeyboardHelper.getOrCreate(this).addLayoutListener()
    }
    override fun onStop() {
        super.onStop()
        WebViewKeyboardHelper.getOrCreate(this).removeLayoutListener()
    }
    override fun onWebError(code: Int) {
        // runOnUiThread lets this callback be invoked from any thread.
        runOnUiThread {
            when (code) {
                //-2 => 断网后出错
                -2 -> NetErrorDialog().show(this.supportFragmentManager)

                //99 => WebView failed to initialize:
                99 -> MessageDialog(
                    ErrorBean(
                        "",
                        null,
                        "Failed to load WebView provider: No WebView installed",
                        "",
                        ""
                    )
                ).show(
                    this.supportFragmentManager
                )

                else -> WebErrorDialog(code.toString()).show(this.supportFragmentManager)
            }
        }
    }
    fun reloadUrl(url:String? = null){
        // A null url falls back to the pwa site.
        gameHelper.loadUrl(url ?: Config.getPwaSite())
    }
    fun shareToFacebook(url: String):Boolean{
        // Returns false without sharing when the SDK is not initialized or the Facebook app is
        // missing. Otherwise the returned callback manager is kept for onActivityResult.
        if(FacebookSdk.isInitialized() && CheckAppExist.checkFacebookExist(this)){
            val  shareDialog = ShareDialog(this)
            callbackManager = ShareUtils().shareToFacebook(shareDialog,url,null)
            return true
        }
        return false
    }
    override fun getLayoutId(): Int {
       return R.layout.activity_index
    }
}
