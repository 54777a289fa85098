/*
 * Base class for the screen tests. It resets shared state before each test, waits out background
 * work after it, and offers helpers that run the main looper, open the index screen, reach its
 * WebView and clients, and fake page requests and bridge messages. The Rx schedule handler and the
 * quiet-window wait in finishBackgroundWork work together, so that no answer from one test lands
 * in the next.
 */
package com.torbedex.app

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import backend.Backend
import com.facebook.AccessToken
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.sok.app.R
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.common.utils.UpdateApp
import com.torbedex.app.constants.Config
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.network.OkHttpClientProvider
import com.torbedex.app.network.RetrofitFactory
import com.torbedex.app.utils.PermissionUtil
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import io.branch.referral.Branch
import io.reactivex.plugins.RxJavaPlugins
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import retrofit2.Retrofit

/**
 * Each test starts from the backend stand-in's own data and from a clean state of the app's
 * singletons, which outlive one test in Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun resetApp() {
        // The application's cache-rule request is answered before this test's request log starts.
        idleUntil { OkHttpClientProvider.client.dispatcher.runningCallsCount() == 0 }
        Backend.startWithData()
        // SharedHelper keeps its preferences in a private field, read here by reflection. commit
        // writes synchronously, so the clear is done before the test starts.
        val prefs = SharedHelper::class.java.getDeclaredField("prefs").apply { isAccessible = true }
        (prefs.get(SharedHelper) as SharedPreferences).edit().clear().commit()
        // Config's shared fields go back to fixed starting values.
        Config.hostList = listOf()
        Config.customSiteUrl = ""
        Config.baseUrl = "https://api.backend.example"
        PermissionUtil.instance = null
        AccessToken.setCurrentAccessToken(null)
        ZaloSDK.Instance.signedInAccount = null
        // latestParams is static, so the field is set on null.
        Branch::class.java.getDeclaredField("latestParams").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the roots it resolved in a static cache, from an earlier test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * The answers to this test's requests arrive while it runs, not in the next test; then the
     * update dialogs are closed while their test's windows still exist.
     */
    @After
    fun finishBackgroundWork() {
        // Retrofit's client is a second OkHttpClient, read from RetrofitFactory's private retrofit
        // field.
        val clients = listOf(OkHttpClientProvider.client, RetrofitFactory.getInstance().retrofit().callFactory() as OkHttpClient)
        var quietSince = System.currentTimeMillis()
        // Waits for at most 30 s until 100 ms pass with no Rx task running and no call running or
        // queued on either client. Any busy check restarts that window.
        idleUntil(30_000) {
            if (rxTasks.get() > 0 || clients.any { it.dispatcher.runningCallsCount() + it.dispatcher.queuedCallsCount() > 0 }) {
                quietSince = System.currentTimeMillis()
            }
            System.currentTimeMillis() - quietSince >= 100
        }
        UpdateApp.reset()
    }

    /** The first intent with this action that the activity started. */
    fun started(activity: IndexActivity, action: String): Intent =
        generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == action }

    /** Runs the main looper until the condition holds, letting the app's network calls finish. */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // The looper runs before each check, so work posted by background threads is
            // delivered. The condition gets one more check after the deadline, just before the
            // IllegalStateException.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Room refuses the main thread: database reads run on another one. */
    fun <T> offMain(block: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit(block).get()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Opens the index screen as the splash does, and waits for its config request. */
    fun launchIndex(intent: Intent? = null): ActivityController<IndexActivity> {
        val controller = Robolectric.buildActivity(IndexActivity::class.java, intent).setup()
        idleUntil { controller.get().mConfigBean != null }
        return controller
    }

    private fun RetrofitFactory.retrofit() =
        RetrofitFactory::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.get(this) as Retrofit

    /**
     * Takes the first child of webViewBox as a BridgeWebView; any other view there throws
     * ClassCastException.
     */
    fun webView(activity: IndexActivity) =
        activity.findViewById<ViewGroup>(R.id.webViewBox).getChildAt(0) as BridgeWebView

    fun loadedUrl(activity: IndexActivity): String? = shadowOf(webView(activity)).lastLoadedUrl

    fun pageClient(activity: IndexActivity) = shadowOf(webView(activity)).webViewClient

    fun chromeClient(activity: IndexActivity) = shadowOf(webView(activity)).webChromeClient

    /** Sends one message from the page through the bridge, as JsBridge's page script does. */
    fun callBridge(activity: IndexActivity, handlerName: String, data: String?, callbackId: String? = null) {
        // org.json drops a key put with null, so a call with no data and callback id cb_1 sends a
        // message with only handlerName and callbackId.
        val message = JSONObject().put("handlerName", handlerName).put("data", data).put("callbackId", callbackId)
        val url = "yy://return/_fetchQueue/" + Uri.encode(JSONArray().put(message).toString())
        pageClient(activity).shouldOverrideUrlLoading(webView(activity), request(url))
    }

    /**
     * Returns the most recently added DialogFragment among the fragments, or null when there is
     * none.
     */
    fun dialog(activity: IndexActivity): DialogFragment? =
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()

    /**
     * A fixed request: GET with no headers by default, never a redirect or a gesture, and not the
     * main frame unless asked.
     */
    fun request(
        url: String,
        method: String = "GET",
        headers: MutableMap<String, String> = mutableMapOf(),
        mainFrame: Boolean = false
    ) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

    companion object {
        /** Rx tasks running now: the app's requests on the io scheduler and their answers. */
        private val rxTasks = AtomicInteger()

        init {
            // The handler is global and set once per class load. It wraps every scheduled Rx task,
            // so rxTasks counts a task only while it runs and not while it waits, and the finally
            // keeps the count right when a task throws.
            RxJavaPlugins.setScheduleHandler { task ->
                Runnable {
                    rxTasks.incrementAndGet()
                    try {
                        task.run()
                    } finally {
                        rxTasks.decrementAndGet()
                    }
                }
            }
        }
    }
}
