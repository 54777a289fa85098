/*
 * Fetches a version string for a packed web-resource bundle, downloads the matching tar.gz archive
 * into the app's SOK folder, unpacks it into a folder named after that version, and tidies up
 * afterwards. Control moves from getPwaVersionAndDownload to getPwaVersion, then to
 * downloadPwaPool. Its network callback saves the file and posts compressFile to the main thread.
 * compressFile works on a new thread and then starts updateImageName and removePoolFolders, each
 * on its own thread. The version stored through SharedHelper is shared state: it decides whether a
 * download is skipped and which version folder survives cleanup.
 */
package com.torbedex.app.utils

import android.app.Activity
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.torbedex.app.cache.H5CacheManager
import com.torbedex.app.common.bytesToGigabytes
import com.torbedex.app.common.isHttpsUrl
import com.torbedex.app.common.utils.FileUtil
import com.torbedex.app.constants.Config
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.network.OkHttpClientProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

object DownloadUtils {
    val TAG: String = DownloadUtils::class.java.simpleName
    /**
     * Bound to the main looper, so blocks posted here run on the UI thread; network callbacks use
     * it to hand their results back.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 判斷剩餘容量
    private fun checkSpaceEnable(): Boolean {
        // Free space of the external storage root goes through bytesToGigabytes, and only a Long
        // result above 1 passes, so a result of exactly 1 counts as not enough.
        val volume: Long = bytesToGigabytes(Environment.getExternalStorageDirectory().freeSpace)
        return volume > 1L
    }

    private fun isImageExtension(extension: String): Boolean {
        // A name counts as an image when it contains any entry of H5CacheManager.imageExtensions
        // anywhere in it, not only at its end.
        return H5CacheManager.imageExtensions.any { imageExtension -> extension.contains(imageExtension) }
    }

    /**
     * Streams the response body into destFileDir/destFileName and returns the written file, using
     * "download" when no name is given. The body must not have been read beforehand, and it is
     * closed in finally whether copying succeeds or throws.
     */
    private fun saveFile(
        response: Response,
        destFileDir: String,
        destFileName: String?
    ): File {
        var inputStream: InputStream? = null
        var savedFile: FileOutputStream? = null
        try {
            inputStream = response.body?.byteStream()
            val dir = File(destFileDir)
            if (!dir.exists()) {
                // mkdirs can report false when another thread made the folder in the meantime, so
                // the exists check keeps that case from failing.
                if (!dir.mkdirs() && !dir.exists()) {
                    throw IOException("無法建立目錄: $destFileDir")
                }
            }
            val file = File(dir, destFileName ?: "download")
            savedFile = FileOutputStream(file)
            // Copies in 2 KB chunks; read returns -1 at the end of the stream, which ends the
            // loop.
            val byteArray = ByteArray(2 * 1024)
            var len = -1
            while (((inputStream?.read(byteArray).also { len = it ?: -1 }) != -1)
            ) {
                savedFile.write(byteArray, 0, len)
            }
            savedFile.flush()
            return file
        } finally {
            try {
                response.body?.close()
                inputStream?.close()
            } catch (e: IOException) {
                // ignore close error
            }
            // Input and output are closed in separate try blocks, so a close error on the input
            // side still lets the output file be closed.
            try {
                savedFile?.close()
            } catch (e: IOException) {
                // ignore close error
            }
        }
    }

    /**
     * Starts a background thread that walks every file under the app folder site/version and
     * renames image files, in the same folder, to H5CacheManager.normalizeFileName of their name.
     * Names ending in '_' are left alone. The method returns at once, so callers cannot wait for
     * the renames, and a failed rename only shows up as a logged false from renameTo.
     */
    private fun updateImageName(context: Activity, site: String, version: String) {
        val path =
            FileUtil.getAppFilePath(context, "${site}/${version}")
        if (path == null) {
            return
        }
        Thread {
            val folder = File(path)
            folder.walk().forEach { file ->
                if (file.isFile) { // Check if it's a file
                    try {
                        if (isImageExtension(file.name) && file.name.last() != '_') {
                            Timber.tag(TAG).d("updateImageName  - ${file.name} , ${file.path} ${file.parent}")
                            val newFileName = H5CacheManager.normalizeFileName(file.name)
                            // 指定新檔名
                            val newFile = File(file.parent, newFileName)
                            // 重新命名檔案 (移動到新檔名)
                            val renamed = file.renameTo(newFile)
                            Timber.tag(TAG).d("updateImageName ✅ success:$renamed - ${newFile.name} , ${newFile.path}")
                        } else {
                            Timber.tag(TAG).d("updateImageName ❌ - ${file.name} , ${file.path}")
                        }
                    } catch (e: IOException) {
                        Timber.tag(TAG).d("IOException: $e")
                    } catch (e: Exception) {
                        Timber.tag(TAG).d("Exception: $e")
                    }
                }
            }
            Timber.tag(TAG).d("✅ rename finished")
        }.start()
    }

    /**
     * Runs on a new thread: unpacks the archive into a sibling folder named after version, deletes
     * the archive, and records the version. The rename and cleanup then read the stored version
     * back, so this order keeps the new folder from being deleted. If unpacking throws, the
     * exception is logged and the stored version stays unchanged.
     */
    fun compressFile(context: Activity, compressFile: File, version: String) {
        Timber.tag(TAG).d("file:${compressFile.name} , ${compressFile.exists()} ")
        Thread {
            // 耗時操作
            try {
                // For an archive at .../SOK/v1.tar.gz and version v1 this gives .../SOK/v1/; a
                // null parent yields a path that starts at the separator.
                val unzipFolder = File("${compressFile.parent ?: ""}${File.separator}${version}${File.separator}")
                Timber.tag(TAG).d("unzipFolder - ${unzipFolder.path}")
                CompressUtils.doUnTarGz(compressFile, unzipFolder.path)
                compressFile.delete()
                SharedHelper.setPwaVersion(version)
                
                updateImageName(context, "SOK", SharedHelper.getPwaVersion()) // 更新檔名
                removePoolFolders(context, SharedHelper.getPwaVersion()) // 清除舊版本資料夾
                Timber.tag(TAG).d("Unzip Folder = ${unzipFolder.absolutePath}, ${unzipFolder.exists()}")
            } catch (e: Exception) {
                Timber.tag(TAG).e(e.toString())
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Skips the download when ver is null or empty, or when it equals the stored version. When
     * space is short, it deletes every version folder instead and returns. Otherwise the request
     * is queued on OkHttp, and the callback saves the archive under the SOK folder and posts
     * compressFile to the main thread.
     */
    fun downloadPwaPool(context: Activity, ver: String?) {
        if (ver.isNullOrEmpty()) return
        val downloadPoolFileUrl =
            "https://storage.example/site_resources/pool/$ver.tar.gz"
        if (!downloadPoolFileUrl.isHttpsUrl()) return
        if (SharedHelper.getPwaVersion() == ver) {
            Timber.tag(TAG).d("不下載pwa壓縮檔")
            return
        }
        if (!checkSpaceEnable()) { // 確認完剩餘容量是否夠充
            // 執行清空操作
            removePoolFolders(context, "")
            Timber.tag(TAG).d("容量不足，不下載pwa壓縮檔")
            return
        }
        Timber.tag(TAG).d("下載pwa資源包 - $downloadPoolFileUrl")
        try {
            val downloadPoolFileRequest: Request = Request.Builder().url(downloadPoolFileUrl).get().build()
            // 儲存資料夾
            val destFileDir: String = FileUtil.getAppFilePath(context, "SOK") ?: ""
            if (destFileDir.isEmpty()) {
                Timber.tag(TAG).e("無法取得儲存路徑")
                return
            }
            // 檔名
            val destFileName: String = FileUtil.getFileName(downloadPoolFileUrl)
            OkHttpClientProvider.client.newCall(downloadPoolFileRequest)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Timber.tag(TAG).e(e.toString())
                    }

                    override fun onResponse(call: Call, response: Response) {
                        if (!response.isSuccessful) {
                            Timber.tag(TAG).e("Download failed: ${response.message}")
                            response.close()
                            return
                        }
                        val contentType =
                            response.header("Content-Type") ?: ""
                        // A text/html or text/plain type is treated as an error page rather than
                        // an archive, so nothing is written.
                        if (contentType.contains("text/html") || contentType.contains("text/plain")) {
                            Timber.tag(TAG)
                                .e("下載失敗：伺服器返回非預期的內容類型 ($contentType)")
                            response.close()
                            return
                        }
                        try {
                            val file = saveFile(response, destFileDir, destFileName)
                            Timber.tag(TAG).d("檔案已儲存: ${file.absolutePath}, size=${file.length()}")
                            mainHandler.post {
                                compressFile(context, file, ver)
                            }
                        } catch (e: Exception) {
                            Timber.tag(TAG).e("saveFile" + e)
                        }
                    }
                })
        } catch (e: Exception) {
            Timber.tag(TAG).e(e.toString())
        }
    }


    /**
     * Reads bundle.txt and passes its content, with every newline removed, to callback on the main
     * thread; failures, error statuses and empty bodies all give "". When
     * AppUtils.isUseScopedStorage is true, it returns without ever calling callback.
     */
    fun getPwaVersion(callback: (String) -> Unit) {
        if (AppUtils.isUseScopedStorage) return
        val myFileUrl =
            "https://storage.example/site_resources/pool/bundle.txt"
        if (!myFileUrl.isHttpsUrl()) return
        try {
            val myFileRequest: Request = Request.Builder().url(myFileUrl).get().build()
            OkHttpClientProvider.client.newCall(myFileRequest).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Timber.tag(TAG).e(e.toString())
                    mainHandler.post {
                        callback("")
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // An error answer gives no version.
                    val responseBody: String? = response.use { r -> r.body?.takeIf { r.isSuccessful }?.string() }?.let { result ->
                        // Remove all line breaks when the body is not empty
                        result.lastOrNull()?.toString()?.let { result.replace("\n", "") }
                    }
                    mainHandler.post {
                        callback(responseBody ?: "")
                    }
                }
            })
        } catch (e: Exception) {
            Timber.tag(TAG).e(e.toString())
            // Here callback runs on the calling thread, not through mainHandler.
            callback("")
        }
    }

    /**
     * Runs only when context is non-null and storage permission is granted. Config.frontendVersion
     * is set to whatever comes back, including "", and downloadPwaPool then returns early for an
     * empty version.
     */
    fun getPwaVersionAndDownload(
        context: Activity?
    ) {
        if (context == null) return
        if (PermissionUtil.checkStoragePermission(context)) {
            // Only invoked if WRITE_EXTERNAL_STORAGE permission has been granted.
            getPwaVersion { version ->
                // 取得 pwa 版本
                Config.frontendVersion = version
                downloadPwaPool(context, version)
            }
        }
    }

    /**
     * Collects names directly under the SOK folder that start with v and a digit and differ from
     * keepVersion, then deletes them recursively on a background thread. With keepVersion ""
     * nothing is kept: v1 and v2 both go, while a folder named version stays because its second
     * character is not a digit.
     */
    fun removePoolFolders(
        context: Activity,
        keepVersion: String,
    ) {
        var path = FileUtil.getAppFilePath(context, "SOK")
        if (path == null) {
            return
        }
        val folder = File(path, "")
        // Names are gathered on the calling thread, so the later thread works from a fixed list
        // and anything created after this point is untouched.
        val fileNames = mutableListOf<String>()
        val pattern = "^v[0-9]".toRegex()
        folder.walk().maxDepth(1) // 設定只掃描根目錄下的資料夾
            .filter { file -> file.name.contains(pattern) && file.name != keepVersion } // 開頭是 v 後面接數字的資料夾
            .forEach { folder ->
                fileNames.add(folder.name)
            }
        Thread {
            Timber.tag(TAG).d("\u2b55\ufe0f start")
            fileNames.forEach { name ->
                Timber.tag(TAG).d("fileNames - $name")
                try {
                    val folder = File(path, name)
                    if (folder.exists()) {
                        Timber.tag(TAG).d("del fileNames - $name , ${folder.path}")
                        folder.deleteRecursively()
                    }
                } catch (e: IOException) {
                    Timber.tag(TAG).d("IOException: $e")
                } catch (e: Exception) {
                    Timber.tag(TAG).d("Exception: $e")
                }
            }
            Timber.tag(TAG).d("✅ clear finished")
        }.start()
    }
}
