/*
 * Lazily builds one Retrofit instance that turns API interfaces into Gson-parsing,
 * RxJava-returning clients for Config.baseUrl. Each request runs through a logging interceptor,
 * then a common-header interceptor, on a private OkHttp client with connection retry off. The
 * logger prints the URL with appSecret masked, the request body length and the response text, and
 * flags non-2xx codes. Use getInstance(), then create().
 */
package com.torbedex.app.network

import com.torbedex.app.common.utils.SPreference
import com.torbedex.app.constants.Config
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.nio.charset.Charset

/**
 * Retrofit factory để tạo Retrofit instances
 */
class RetrofitFactory private constructor() {

    companion object {
        @get:JvmName("lazyInstance")
        private val instance: RetrofitFactory by lazy {
            RetrofitFactory()
        }

        @JvmStatic
        fun getInstance(): RetrofitFactory = instance
    }

    /**
     * Built in the constructor, so the first getInstance() call reads Config.baseUrl once for the
     * whole process.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(Config.baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(initOkHttpClient())
        .build()

    private fun initOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().apply {
            // Interceptors run in the order added, so the logger sees the request before the
            // common headers are attached.
            addInterceptor(initLogInterceptor())
            addInterceptor(initCommonInterceptor())
            retryOnConnectionFailure(false)
        }.build()
    }

    /**
     * Joins with ';' and drops the trailing one: ["a=1", "b=2"] gives "a=1;b=2"; an empty list
     * gives an empty string.
     */
    private fun parseCookie(cookies: List<String>): String {
        if (cookies.isEmpty()) {
            return ""
        }

        val builder = StringBuilder()
        var flag = false
        for (cookie in cookies) {
            flag = true
            builder.append(cookie)
            builder.append(";")
        }

        if (!flag) {
            return ""
        } else {
            builder.deleteCharAt(builder.length - 1)
            return builder.toString()
        }
    }

    /**
     * With a non-null host, assigns the value through the SPreference delegate keyed "cookie"; the
     * host itself is not stored.
     */
    private fun saveCookie(host: String?, cookie: String) {
        host?.let {
            var savedCookie: String by SPreference("cookie", cookie)
            savedCookie = cookie
        }
    }

    fun <T> create(clazz: Class<T>): T {
        return retrofit.create(clazz)
    }

    private fun initCommonInterceptor(): Interceptor {
        return Interceptor { chain ->
            // Thêm common headers
            val request = chain.request()
                .newBuilder()
                .addHeader("Content-Type", "application/json")
                .addHeader("charset", "UTF-8")
                .addHeader("X-TH1GAMES-VERSION", Config.getAppVersion())
                .addHeader("X-TH1GAMES-PLATFORM", "app")
                .build()
            chain.proceed(request)
        }
    }

    // Hides the app secret query parameter before a URL is logged
    private fun redactUrl(url: HttpUrl): HttpUrl {
        // The secret's value is replaced by "***"; URLs without that parameter are returned
        // unchanged.
        if (url.queryParameter("appSecret") == null) {
            return url
        }
        return url.newBuilder().setQueryParameter("appSecret", "***").build()
    }

    private fun initLogInterceptor(): Interceptor {
        return Interceptor {
            val request = it.request()
            // The request goes out before anything is logged, so both log lines follow the
            // server's reply.
            val original = it.proceed(request.newBuilder().build())

            val sb = StringBuilder().apply {
                val body = request.body
                if (body == null) {
                    append("no body")
                } else {
                    append("length=")
                    // contentLength() is -1 when the size is unknown.
                    append(body.contentLength())
                }
            }
            Timber.tag("WEBAPI").d("❤️➡️ ${redactUrl(request.url)} $sb")

            val responseBody = original.body
            var respContent = ""
            var httpCode = 0
            responseBody?.let {
                val source = it.source()
                // Buffers the whole body and reads a clone, leaving the original buffer intact so
                // callers can still consume the response.
                source.request(Long.MAX_VALUE)
                val buffer = source.buffer
                val charset = Charset.defaultCharset()
                // Uses the declared Content-Type charset, else the platform default.
                val finalCharset = it.contentType()?.charset(charset) ?: charset
                respContent = buffer.clone().readString(finalCharset)
            }
            httpCode = original.code
            if (httpCode < 200 || httpCode >= 300) {
                Timber.tag("ERROR").d("❌httpCode: + $httpCode +  &&  + ${redactUrl(original.request.url)}")
            }
            Timber.tag("WEBAPI").d("⬅️⬅️ ${redactUrl(original.request.url)} $respContent")

            original
        }
    }
}
