/*
 * Serves WebView game resources from a local cache and fills that cache in the background. init
 * stores the application context and fetches the provider rules, falling back to a bundled asset;
 * until rules arrive, interceptRequest finds no provider and returns null. For a known provider,
 * loadCachedResponse maps the URL to a relative path through the provider's patterns. It then
 * checks an in-memory LRU of bytes and then a file under the site's app directory. On a miss it
 * returns null so the WebView loads normally, and starts at most one download per URL that writes
 * the file and records it in FileDatabase for later access-time updates.
 */
package com.torbedex.app.cache

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.LruCache
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.torbedex.app.common.utils.FileUtil
import com.torbedex.app.constants.GameProvider
import com.torbedex.app.constants.GameProviderRule
import com.torbedex.app.data.FileDatabase
import com.torbedex.app.data.FileModel
import com.torbedex.app.network.OkHttpClientProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

object H5CacheManager {

    /**
     * normalizeFileName appends an underscore after each of these extensions, so "a.png" is stored
     * as "a.png_".
     */
    val imageExtensions = arrayOf(".png", ".gif", ".jpg", ".webp", ".svg", ".ogg")
    /**
     * Keyed by provider id from the config; each parse replaces entries key by key, and WebView
     * threads read it without locking.
     */
    private val providerRules = ConcurrentHashMap<String, GameProviderRule>()
    /**
     * Raw, undecoded URLs with a download in flight; adding and removing them here is the only
     * dedupe between concurrent requests for the same resource.
     */
    private val downloadingUrls: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * SupervisorJob keeps one failed launch, such as a config parse or DB write, from cancelling
     * the others; all of this work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Application context, used to read the bundled fallback config
    private var contextRef: WeakReference<Context>? = null

    /**
     * Set lazily by loadCachedResponse on first use; until then insertRecord and updateAccessTime
     * do nothing through their safe calls.
     */
    private var database: FileDatabase? =  null

    /**
     * The budget is 50 MiB counted in bytes because sizeOf returns the array length, so eviction
     * tracks total payload rather than entry count.
     */
    private val memoryCache: LruCache<String, ByteArray> =
        object : LruCache<String, ByteArray>(50 * 1024 * 1024) {
            override fun sizeOf(key: String, value: ByteArray): Int {
                return value.size
            }
        }

    /**
     * For providers other than PWA, URLs ending in these are never served from or written to the
     * cache.
     */
    private val ignoredExtensions = arrayOf(".json", ".atlas", ".xml", ".html")

    /**
     * The config loads asynchronously, so requests intercepted right after init still miss until
     * parsing finishes.
     */
    fun init(ctx: Context) {
        contextRef = WeakReference(ctx.applicationContext)
        loadRemoteConfig()
    }


    /**
     * A null result means the WebView performs its normal network load.
     */
    @JvmStatic
    fun interceptRequest(
        context: Context?,
        url: String,
        site: String,
        providerId: String, gameId: String
    ): WebResourceResponse? {
        val providerRule = providerRules[providerId] ?: return null
        return loadCachedResponse(context, url, site, providerRule, gameId)
    }


    /**
     * MimeTypeMap decides first; the suffix chain covers types it returns null for, checked in
     * order, e.g. "f.woff2" passes the ".woff" test because endsWith needs the exact ending.
     * Returns null when nothing matches.
     */
    private fun getMimeType(url: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            var type: String? =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            if (type == null) {
                if (url.endsWith(".json")) {
                    type = "application/json"
                } else if (url.endsWith(".fnt")) {
                    type = "font/opentype"
                } else if (url.endsWith(".js")) {
                    type = "text/javascript"
                } else if (url.endsWith(".ttf")) {
                    type = "font/ttf"
                } else if (url.endsWith(".woff")) {
                    type = "font/woff"
                } else if (url.endsWith(".woff2")) {
                    type = "font/woff2"
                }
            }

            return type
        }
        return null
    }

    /**
     * Fills ${GAME_ID} in each pattern with the game id; for provider GPS the "gps_" text is
     * removed first, so "/g/${GAME_ID}/" with "gps_42" becomes "/g/42/". Works on a copy, so the
     * rule's own list is left unchanged.
     */
    private fun resolvePatterns(gamePattern: GameProviderRule, gameId : String): Array<String> {
        val reconstructionPattern  = gamePattern.patternPaths.toMutableList()
        val len = reconstructionPattern.size
        for (i in 0 until len) {
            val path = reconstructionPattern[i]
            if (path.indexOf("\${GAME_ID}") != -1) {
                reconstructionPattern[i] = if (gamePattern.providerId == "GPS") {
                    path.replace("\${GAME_ID}", gameId.replace("gps_", ""))
                } else {
                    path.replace("\${GAME_ID}", gameId)
                }
            }
        }

        return reconstructionPattern.toTypedArray<String>()
    }


    private fun extractPath(
        url: String,
        patternArray: Array<String>,
        skipUrlList: Array<String>?, gameProvider: GameProviderRule
    ): String? {
        if (gameProvider.providerId != "PWA") {
            for (ext in ignoredExtensions) if (url.endsWith(ext)) return null
        }

        val decodedUrl = decodeUrl(url)
        outer@ for (pattern in patternArray) {
            val indexOf: Int = indexOfPattern(pattern, decodedUrl)
            if (indexOf != -1) {
                // Collapsing "//" to "/" keeps doubled slashes in the URL from producing empty
                // directory levels.
                var substring: String = decodedUrl.substring(indexOf).replace("//", "/")
                // The pool segment is dropped, so "/pool/x/a.png" is cached as "/x/a.png".
                if (pattern == "/pool/") {
                    substring = substring.replace("/pool/", "/")
                }
                if (skipUrlList != null) {
                    // A skipped path moves on to the next pattern
                    for (skip in skipUrlList) if (substring.endsWith(skip)) continue@outer
                }
                return substring
            }
        }
        return null
    }

    private fun indexOfPattern(patternStr: String, decodedUrl: String): Int {
        return if (patternStr.startsWith("/\${PREFIX}/") && decodedUrl.endsWith(
                patternStr.replace(
                    "/\${PREFIX}/",
                    "/"
                )
            )
        ) {
            decodedUrl.indexOf("/", 8)
        } else {
            decodedUrl.indexOf(patternStr, 0)
        }
    }

    /**
     * On a malformed escape the raw URL is returned unchanged, so callers always get a string.
     */
    private fun decodeUrl(url: String): String {
        var decoded: String = url
        try {
            decoded = URLDecoder.decode(url, "UTF-8")
        } catch (e: Exception) {
            Timber.tag("H5Cache").w(e, "[DOWNLOAD] URL解碼失敗")
        }
        return decoded
    }


    private fun findPatternPath(patternArray: Array<String>, url: String): String? {
        var path: String? = null
        var pathStartIndex: Int
        for (pattern in patternArray) {
            pathStartIndex = if (pattern.startsWith("/\${PREFIX}/") && url.indexOf(
                    pattern.replace(
                        "/\${PREFIX}/",
                        "/"
                    ), 0
                ) != -1
            ) {
                url.indexOf("/", 8)
            } else {
                url.indexOf(pattern, 0)
            }

            if (pathStartIndex != -1) {
                path = url.substring(
                    pathStartIndex,
                    if (url.lastIndexOf('/') == -1) url.length else url.lastIndexOf('/')
                )
                if (pattern == "/pool/") {
                    path =
                        Regex("/pool/").replace(path, "/")
                }
            }
        }
        return path
    }


    /**
     * The callback runs on an OkHttp thread and parsing moves to the IO scope. Network failure, a
     * null body or a parse error all fall back to the bundled asset.
     */
    private fun loadRemoteConfig() {
        Timber.tag("H5Cache").d("[CONFIG] 載入遠端配置...")
        try {
            val req: Request = Request.Builder()
                .url("https://storage.googleapis.com/example-bucket/app_store/cache_rule.json")
                .build()
            FirebasePerfOkHttpClient.enqueue(
                OkHttpClientProvider.client.newCall(req),
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        loadLocalConfig()
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: okhttp3.Response) {
                        // Any body that arrives, whatever the status code, goes to parseProviders;
                        // use closes the response once the string is read.
                        response.use {
                            val configJson: String? = it.body?.string()
                            if (configJson != null) {
                                scope.launch {
                                    try {
                                        parseProviders(configJson)
                                    } catch (e: Exception) {
                                        Timber.tag("H5Cache").e(e, "[CONFIG] 解析配置失敗")
                                        loadLocalConfig()
                                    }
                                }
                            } else {
                                loadLocalConfig()
                            }
                        }
                    }
                })
        } catch (e: Exception) {
            loadLocalConfig()
        }
    }

    /**
     * Returns silently when the context was never set or has been collected. Only IOException is
     * caught here, so a JSON error from parseProviders propagates to the caller.
     */
    private fun loadLocalConfig() {
        Timber.tag("H5Cache").d("[CONFIG] 載入本地配置...")
        val context = contextRef?.get() ?: return
        try {
            context.assets.open("cache_rule.json").use { inputStream ->
                InputStreamReader(inputStream, Charsets.UTF_8).use { reader ->

                    parseProviders(reader.readText())

                }
            }
        } catch (e: IOException) {
            Timber.tag("H5Cache").e(e, "[CONFIG] 載入本地配置失敗")
        }
    }

    /**
     * Expects {"provider": {id: {"filterRule": [...], "ignoreRule": [...]}}}, and a missing key
     * throws JSONException. Entries are stored one by one, so a failure midway keeps those already
     * written, and ids absent from the new config keep their old rules.
     */
    private fun parseProviders(jsonStr: String) {
        val providers = JSONObject(jsonStr).getJSONObject("provider")
        for (key in providers.keys()) {
            val p = providers.getJSONObject(key)
            val filterArray = p.getJSONArray("filterRule")
            val filters = Array(filterArray.length()) { filterArray.getString(it) }
            val ignoreArray = p.getJSONArray("ignoreRule")
            val ignores = Array(ignoreArray.length()) { ignoreArray.getString(it) }
            providerRules[key] = GameProviderRule(key, filters, ignores)
        }
        Timber.tag("H5Cache")
            .d("[CONFIG] 配置載入完成, providers=" + providerRules.keys)
    }


    /**
     * Streams the body in 8 KiB chunks. A null body writes nothing and the returned file may not
     * exist.
     */
    @Throws(IOException::class)
    private fun writeResponseToFile(
        response: Response,
        destFileDir: String,
        destFileName: String
    ): File {
        val targetFileDir = File(destFileDir)
        if (!targetFileDir.exists()) {
            targetFileDir.mkdirs()
        }

        val latestFile = File(targetFileDir, destFileName)
        // Written under another name and renamed when complete, so lookups never read a partial file.
        val partFile = File(targetFileDir, "$destFileName.part")
        response.body?.byteStream()?.use { input ->
            BufferedInputStream(input, 8192).use { bis ->
                BufferedOutputStream(FileOutputStream(partFile), 8192).use { bos ->
                    val buf = ByteArray(8192)
                    var len: Int
                    while (bis.read(buf).also { len = it } != -1) {
                        bos.write(buf, 0, len)
                    }
                    bos.flush()
                }
            }
            // A failed rename throws, so the caller logs an error instead of recording a file that
            // is not there.
            if (!partFile.renameTo(latestFile)) throw IOException("rename failed: $destFileName")
        }
        return latestFile
    }

    /**
     * Precondition: enqueueDownload has already added url to downloadingUrls. Every exit, early or
     * in the callback, removes it so a later request can retry. The target is app path for site,
     * then providerId, then the directory from findPatternPath, then the normalized file name.
     */
    private fun downloadSource(
        context: Context,
        url: String,
        site: String,
        gameProvider: GameProviderRule, gameId: String, patternArray: Array<String>
    ) {
        val fileName = FileUtil.getFileName(url)
        if (fileName.isEmpty()) {
            downloadingUrls.remove(url)
            return
        }
        val decodeUrl = decodeUrl(url)
        val path = findPatternPath(patternArray, decodeUrl)
        if (path == null) {
            downloadingUrls.remove(url)
            return
        }
        val relativePath = if (!path.startsWith("/")) File.separator + path else path
        val basePath =
            FileUtil.getAppFilePath(context, site) + File.separator + gameProvider.providerId
        val fileDir = basePath + relativePath

        val destinationFileName = normalizeFileName(fileName)
        if (destinationFileName.isEmpty()) {
            downloadingUrls.remove(url)
            return
        }
        // The canonical check rejects names or paths whose ".." segments would resolve outside the
        // provider directory.
        if (!isInsideDir(basePath, File(fileDir, destinationFileName))) {
            downloadingUrls.remove(url)
            return
        }
        Timber.tag("H5Cache").d("[DOWNLOAD] 開始下載: $destinationFileName")


        // Uses the decoded URL, the same string later stored in FileModel.url and looked up by
        // updateAccessTime.
        val request = Request.Builder().url(decodeUrl)
            .header("Referer", "referer").get().build()

        FirebasePerfOkHttpClient.enqueue(
            OkHttpClientProvider.client.newCall(request), object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    downloadingUrls.remove(url)
                    Timber.tag("H5Cache").e(e, "[DOWNLOAD] 下載失敗: $destinationFileName")
                }

                override fun onResponse(call: Call, resp: Response) {
                    try {
                        resp.use { response ->
                            if (!response.isSuccessful) {
                                Timber.tag("H5Cache").e(
                                    "[DOWNLOAD] 下載失敗 (${response.code}): $destinationFileName"
                                )
                                return@use
                            }

                            val file: File =
                                writeResponseToFile(resp, fileDir, destinationFileName)
                            Timber.tag("H5Cache").d(
                                "[DOWNLOAD] ✅ 下載完成: $destinationFileName"
                            )

                            val gameProviderEnum = GameProvider.fromId(gameProvider.providerId)
                            // Only providers that GameProvider.fromId recognises get a database
                            // record; the file stays on disk either way.
                            if (gameProviderEnum != GameProvider.NONE && decodeUrl.isNotEmpty()
                            ) {
                                val now = System.currentTimeMillis()
                                var createTime = now
                                var lastAccessTime = now

                                val fileModel = FileModel().apply {
                                    this.url = decodeUrl
                                    this.filePath = "$fileDir/$destinationFileName"
                                    this.provider = gameProviderEnum
                                    this.gameId = gameId
                                    this.createTime = createTime
                                    this.lastAccessTime = lastAccessTime
                                    // OkHttp reports -1 here when the response has no max-age
                                    // directive.
                                    this.maxAgeSeconds = response.cacheControl.maxAgeSeconds
                                    this.expires = response.header("expires")
                                }

                                // On API 26+ the file system times replace the clock values; if
                                // reading them fails, the clock values set above remain.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && file.isFile) {
                                    try {
                                        val basicFileAttributes = Files.readAttributes<BasicFileAttributes>(
                                            file.toPath(),
                                            BasicFileAttributes::class.java
                                        )
                                        createTime =
                                            basicFileAttributes.creationTime().toMillis()
                                        lastAccessTime =
                                            basicFileAttributes.lastAccessTime()
                                                .toMillis()
                                        fileModel.createTime = createTime
                                        fileModel.lastAccessTime = lastAccessTime
                                    } catch (e: Exception) {
                                        Timber.tag("H5Cache").w(e, "[DOWNLOAD] 讀取檔案屬性失敗")
                                    }
                                }

                                insertRecord(fileModel)
                            }
                        }
                    } catch (e: Exception) {
                        Timber.tag("H5Cache").e(e, "[DOWNLOAD] 儲存檔案失敗: $destinationFileName")
                    } finally {
                        downloadingUrls.remove(url)
                    }
                }

            })
    }

    /**
     * Appending the separator keeps a sibling such as "/a/bc" from passing as inside "/a/b", and
     * the base itself does not count as inside. A resolution failure counts as outside.
     */
    private fun isInsideDir(baseDir: String, file: File): Boolean {
        return try {
            val base = File(baseDir).canonicalFile.path
            file.canonicalFile.path.startsWith(base + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Skipped below API 26 and while the database is still unopened; the insert runs on the IO
     * scope, so the caller never waits.
     */
    fun insertRecord(fileModel : FileModel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            scope.launch {
                try {
                    database?.getFileDao()?.insertData(fileModel)
                    Timber.tag("H5Cache").d("[DB] 新增記錄: ${fileModel.filePath}")
                } catch (e: Exception) {
                    Timber.tag("H5Cache").w(e, "[DB] 新增記錄失敗")
                }
            }
        }
    }


    /**
     * Null gives "", which callers treat as "do not cache". Example: "bg.png?v=2" becomes
     * "bg.png_%3Fv=2". Replacement hits every occurrence, including directory names when a whole
     * path is passed.
     */
    fun normalizeFileName(fileName: String?): String {
        if (fileName == null) {
            return ""
        }

        var newFileName: String = fileName
        for (ext in imageExtensions) {
            newFileName = newFileName.replace(ext, "${ext}_")
        }
        return newFileName.replace("?", "%3F").replace("%20", " ")
    }


    /**
     * Set.add returns false when the URL is already in flight, so a burst of requests for one
     * resource starts one download.
     */
    private fun enqueueDownload(
        context: Activity,
        url: String,
        site: String, gameProvider: GameProviderRule, gameId: String, patternArray: Array<String>
    ) {
        if (!downloadingUrls.add(url)) {
            Timber.tag("H5Cache").v("[DOWNLOAD] ⏳ 下載中跳過: $url")
            return
        }
        downloadSource(context, url, site, gameProvider, gameId, patternArray)
    }

    /**
     * Looks up the record by decoded URL, the key downloadSource stored. Does nothing below API
     * 26, without a database, or when no record exists.
     */
    private fun updateAccessTime(url: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            scope.launch {
                try {
                    val fileModel = database?.getFileDao()?.getDataByUrl(decodeUrl(url))
                    if (fileModel != null) {
                        fileModel.lastAccessTime = System.currentTimeMillis()
                        database?.getFileDao()?.update(fileModel)
                        Timber.tag("H5Cache").v("[DB] 更新存取時間: ${fileModel.filePath}")
                    }
                } catch (e: Exception) {
                    Timber.tag("H5Cache").w(e, "[DB] 更新存取時間失敗")
                }
            }
        }
    }

    /**
     * Lookup order is provider patterns, then memory, then disk, then download. Each null return
     * lets the WebView fetch the resource from the network itself.
     */
    fun loadCachedResponse(
        context: Context?,
        url: String,
        site: String,
        gameProvider: GameProviderRule, gameId: String
    ): WebResourceResponse? {
        if (context == null) return null

        val convertPatternArray: Array<String> =
            resolvePatterns(gameProvider, gameId)
        val extractPath = extractPath(url, convertPatternArray, gameProvider.skipPaths, gameProvider)
        if (extractPath == null) {
            Timber.tag("H5Cache").v("[CACHE] SKIP: $url")
            return null
        }

        // The first request that reaches this point opens the database; later ones reuse it.
        if (database == null)
            database = FileDatabase.getInstance(context)

        // The provider id prefix keeps equal paths of different providers from colliding.
        val memoryCacheKey = "${gameProvider.providerId}_$extractPath"
        val cachedBytes = memoryCache.get(memoryCacheKey)
        if (cachedBytes != null) {
            Timber.tag("H5Cache").d("[CACHE] ✅ 記憶體命中: $url")
            val contentType = getMimeType(extractPath)
            updateAccessTime(url)
            // "UTF-8" is passed as the charset for every type, binary ones included.
            return WebResourceResponse(contentType, "UTF-8", ByteArrayInputStream(cachedBytes))
        }

        // Precondition: from here the context must be an Activity; any other Context throws
        // ClassCastException.
        val convertContext = context as Activity
        return convertContext.let {

            val cacheDir: String =
                FileUtil.getAppFilePath(convertContext, site) + File.separator + gameProvider.providerId
            // When extractPath begins with "/", plain concatenation joins it under cacheDir.
            val cacheFilePath: String =
                cacheDir + normalizeFileName(extractPath)
            val cacheFile = File(cacheFilePath)
            if (!isInsideDir(cacheDir, cacheFile)) {
                Timber.tag("H5Cache").v("[CACHE] SKIP: $url")
                return null
            }
            if (cacheFile.exists()) {
                try {
                    var bytes = cacheFile.readBytes()
                    // Files over 5 MiB are served but not kept in memory, so one large asset
                    // cannot evict most of the 50 MiB cache.
                    if (bytes.size <= 5 * 1024 * 1024)
                        memoryCache.put(memoryCacheKey, bytes)
                    val contentType = getMimeType(extractPath)
                    updateAccessTime(url)
                    Timber.tag("H5Cache").d(
                        "[CACHE] ✅ 磁盤命中: $url (type=$contentType)"
                    )
                    return WebResourceResponse(
                        contentType, "UTF-8", ByteArrayInputStream(bytes)
                    )
                } catch (e: IOException) {
                    Timber.tag("H5Cache").e(e, "[CACHE] 讀取快取失敗: $cacheFilePath")
                    // A read failure is handled like a miss, and the resource is downloaded again.
                    enqueueDownload(convertContext, url, site, gameProvider, gameId, convertPatternArray)
                }
            } else {
                Timber.tag("H5Cache").d("[CACHE] ❌ 未命中: $url")
                enqueueDownload(convertContext, url, site, gameProvider, gameId, convertPatternArray)
            }
            // Reached only on a miss or a read failure; the WebView fetches this copy itself while
            // the download fills the cache for the next request.
            null
        }
    }
}
