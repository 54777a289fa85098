package com.torbedex.app.utils

import android.os.Handler
import android.os.Looper
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.torbedex.app.constants.Config
import com.torbedex.app.network.OkHttpClientProvider
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

private val mainHandler = Handler(Looper.getMainLooper())


/**
 * Pings every host at once and passes the first host that answers with 200 to callback. No
 * observeOn is applied, so callback runs on an io thread, not the main thread.
 */
fun findFastestCdn(cdnList: List<String>, callback: (String) -> Unit) {
    val observables = cdnList.mapIndexed { index, cdn ->
        pingNetwork(cdn, index)
    }
    // firstElement disposes the other pings once one host emits. Each ping's isDisposed checks
    // rely on this. Failed hosts hold their errors back until every host has answered.
    Observable.mergeDelayError(observables).firstElement() // 取最快的回應
        .subscribe(
            { (fastestCdn, index) ->
                Timber.tag("WEBAPI").d("最快的 CDN 是：$fastestCdn (index：$index)")
                // 返回最快可用的 CDN
                callback(fastestCdn)
            },
            {
                Timber.tag("WEBAPI").d("所有 CDN 都無法使用：${it.message}")
                // Fallback host used when the merged stream ends in an error, or with no host at all.
                callback("https://api.example")
            },
            { callback("https://api.example") }
        )
}

/**
 * Hosts are cached in Config.hostList after the first fetch. A cached list is returned at
 * once on the caller's thread. A fetched list is posted to the main thread. Any failure yields an
 * empty list and caches nothing. An empty "host" array stores an empty list, so the next call
 * fetches again.
 */
fun getCDNList(callback: (List<String>) -> Unit) {
    if (Config.hostList.isNotEmpty()) {
        callback(Config.hostList)
        return
    }

    try {
        val client = OkHttpClientProvider.client

        val request = Request.Builder()
            .url("https://storage.googleapis.com/btc-storage-prod/site_resources/SOK/target/target.json")
            .get()
            .build()
        val call = client.newCall(request)
        FirebasePerfOkHttpClient.enqueue(call, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Timber.tag("WEBAPI").d("getCDNList cdnList：${e.message}")
                mainHandler.post {
                    callback(emptyList())
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing body parses as empty text, which JSONObject rejects, so it lands
                    // in the catch below.
                    val json = JSONObject(response.body?.string() ?: "")
                    Config.hostList =
                        json.getJSONArray("host").let { array ->
                            MutableList(array.length()) { index ->
                                array.getString(index)
                            }
                        }
                    Timber.tag("WEBAPI").d("getCDNList cdnList：${Config.hostList}")
                    mainHandler.post {
                        callback(Config.hostList)
                    }
                } catch (e: Exception) {
                    Timber.tag("WEBAPI").d("getCDNList cdnList：${e.message}")
                    mainHandler.post {
                        callback(emptyList())
                    }
                }


            }
        })
    } catch (error: Exception) {
        Timber.tag("WEBAPI").d("getCDNList cdnList：${error.message}")
        // This path calls back synchronously on the caller's thread, unlike the posted paths
        // above.
        callback(emptyList())
    }
}

/**
 * Emits (url, index) once on a 200 response, otherwise errors. subscribeOn(io) keeps the blocking
 * connection off the caller's thread and lets merged pings run in parallel.
 */
fun pingNetwork(url: String, index: Int) = Observable.create<Pair<String, Int>> { emitter ->
    try {
        // 設定 URL 和連線
        val healthUrl = URL("$url/health?ts=${System.currentTimeMillis()}&site=SOK")
        val startTime = System.currentTimeMillis()

        // 開啟連線並設定相關屬性
        val urlConnection: HttpURLConnection? =
            FirebasePerfUrlConnection.instrument(healthUrl.openConnection()) as HttpURLConnection
        urlConnection?.connectTimeout = 3000
        urlConnection?.readTimeout = 3000
        urlConnection?.requestMethod = "GET"

        // 連線並等待回應
        urlConnection?.connect()
        // Measured before responseCode is read, so this covers connecting only, not the response.
        val responseTime = System.currentTimeMillis() - startTime

        // 檢查回應碼是不是 200，並確認 emitter 是否已被注銷
        val isSuccess = urlConnection?.responseCode == 200
        urlConnection?.disconnect()
        // A faster host may already have won and disposed this emitter.
        if (emitter.isDisposed) return@create

        if (isSuccess) {
            Timber.tag("WEBAPI")
                .d("[Network] CDN: $index, URL: $url, Status: Success, Time: ${responseTime}ms")
            if (!emitter.isDisposed) {
                emitter.onNext(url to index)
                emitter.onComplete()
            }
        } else {
            Timber.tag("WEBAPI").d("[Network] CDN: $index, URL: $url, Status: Failure")
            if (!emitter.isDisposed) {
                // tryOnError drops the error if the emitter was disposed meanwhile, instead of
                // raising it globally.
                emitter.tryOnError(Exception("Request failed"))
            }
        }
    } catch (e: Exception) {
        // 捕捉並處理連線錯誤
        Timber.tag("WEBAPI").d("[Network] error: ${e.message}")
        if (!emitter.isDisposed) {
            emitter.tryOnError(e)
        }
    }
}.subscribeOn(Schedulers.io())
