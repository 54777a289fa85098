// Stand-in for AppUpdate's DownloadManager (not served): downloads the APK with OkHttp into the app's cache folder.
package com.azhon.appupdate.manager

import android.app.Activity
import android.util.Log
import com.azhon.appupdate.listener.OnDownloadListener
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request

class DownloadManager private constructor(private val builder: Builder) {

    /**
     * Reports start, then downloading(max, progress) per chunk, then done(apk) or error(e), from a
     * background thread.
     */
    fun download() {
        val listener = builder.onDownloadListener
        // Unlike the library, which downloads in a service with a notification and has a way to
        // cancel, this runs on a plain thread and never calls cancel on the listener.
        Thread {
            try {
                listener?.start()
                val request = Request.Builder().url(builder.apkUrl).get().build()
                OkHttpClient().newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    val body = response.body ?: throw IllegalStateException("empty body")
                    val max = body.contentLength().toInt()
                    val apk = File(builder.activity.cacheDir, builder.apkName)
                    var progress = 0
                    body.byteStream().use { input ->
                        apk.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var length: Int
                            while (input.read(buffer).also { length = it } != -1) {
                                output.write(buffer, 0, length)
                                progress += length
                                listener?.downloading(max, progress)
                            }
                        }
                    }
                    listener?.done(apk)
                }
            } catch (e: Exception) {
                Log.e(TAG, "download failed: ${builder.apkUrl}", e)
                listener?.error(e)
            }
        }.start()
    }

    class Builder(internal val activity: Activity) {
        internal var apkUrl = ""
        internal var apkName = "update.apk"
        internal var onDownloadListener: OnDownloadListener? = null

        fun apkUrl(apkUrl: String) = apply { this.apkUrl = apkUrl }
        fun apkName(apkName: String) = apply { this.apkName = apkName }
        // The notification, the library's own dialog and its install page are not rebuilt: these options are taken and not used.
        fun smallIcon(smallIcon: Int) = this
        fun dialogImage(dialogImage: Int) = this
        fun apkVersionName(apkVersionName: String) = this
        fun apkDescription(apkDescription: String) = this
        fun showNotification(showNotification: Boolean) = this
        fun forcedUpgrade(forcedUpgrade: Boolean) = this
        fun jumpInstallPage(jumpInstallPage: Boolean) = this
        fun enableLog(enableLog: Boolean) = this
        fun onDownloadListener(onDownloadListener: OnDownloadListener) = apply { this.onDownloadListener = onDownloadListener }
        fun build() = DownloadManager(this)
    }

    companion object {
        private const val TAG = "AppUpdate"
    }
}
