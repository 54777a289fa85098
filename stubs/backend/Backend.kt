// Stand-in for the site's backend (a game's server, not rebuilt): an HTTPS server on 127.0.0.1:443 that answers from the data a test or run gives it.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * The host names the app calls reach this server through the test JVM's hosts file, and its
 * certificate through the trust store (both made by the build). Every answer is built from the
 * values below; what is not given answers 404.
 */
object Backend {
    /** The site config that get-config returns Base64-encoded. */
    var config: JSONObject? = null
    /** The CDN hosts that target.json lists. */
    var cdnHosts: List<String> = emptyList()
    /** An app-login failure: its HTTP status and error body; null lets app-login succeed. */
    var loginError: Pair<Int, JSONObject>? = null
    /** The PWA pack: the version bundle.txt names and the files its tar.gz holds. */
    var packVersion: String? = null
    var packFiles: Map<String, ByteArray> = emptyMap()
    var cacheRule: String? = null
    var apk: ByteArray? = null
    /** Other files of the site, by path. */
    var siteFiles: Map<String, ByteArray> = emptyMap()
    /** Paths whose answer breaks off after half of its bytes, as a dropped connection leaves it. */
    var cutPaths: Set<String> = emptySet()
    /** "METHOD host/path" of every request, and the bodies posted. */
    val requests = CopyOnWriteArrayList<String>()
    val posted = CopyOnWriteArrayList<JSONObject>()

    private val server: HttpsServer by lazy { start() }

    /** Starts the server once and loads the data files of stubs/backend/data. */
    fun startWithData(): Backend {
        server
        reset()
        val data = File(System.getProperty("backend.data", "stubs/backend/data"))
        config = JSONObject(File(data, "config.json").readText())
        cdnHosts = JSONObject(File(data, "target.json").readText()).getJSONArray("host").let { hosts ->
            List(hosts.length()) { hosts.getString(it) }
        }
        return this
    }

    fun reset() {
        config = null
        cdnHosts = emptyList()
        loginError = null
        packVersion = null
        packFiles = emptyMap()
        cacheRule = null
        apk = null
        siteFiles = emptyMap()
        cutPaths = emptySet()
        requests.clear()
        posted.clear()
    }

    private fun start(): HttpsServer {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("backend.keystore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                try {
                    answer(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add("${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Host")}$path")
        val config = config
        when {
            path.endsWith("/target/target.json") -> send(exchange, 200, JSONObject().put("host", JSONArray(cdnHosts)).toString())
            path == "/health" -> send(exchange, 200, "ok")
            path.endsWith("/get-config") && config != null ->
                send(exchange, 200, JSONObject().put("config", Base64.getEncoder().encodeToString(config.toString().toByteArray())).toString())
            path.endsWith("/app-login") -> login(exchange)
            path.endsWith("/cache_rule.json") && cacheRule != null -> send(exchange, 200, cacheRule!!)
            path.endsWith("/pool/bundle.txt") && packVersion != null -> send(exchange, 200, "$packVersion\n", "text/plain")
            path.endsWith("/pool/$packVersion.tar.gz") -> send(exchange, 200, pack(), "application/gzip")
            path.startsWith("/apk/") && apk != null -> send(exchange, 200, apk!!, "application/vnd.android.package-archive")
            siteFiles.containsKey(path) -> send(exchange, 200, siteFiles.getValue(path), "application/octet-stream")
            else -> send(exchange, 404, "not found", "text/plain")
        }
    }

    /** The token is made from the posted account's provider and id. */
    private fun login(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
        posted.add(body)
        loginError?.let { (status, error) -> return send(exchange, status, error.toString()) }
        val account = body.optJSONObject("data") ?: JSONObject()
        val token = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("${body.optString("provider")}:${account.optString("id")}".toByteArray())
        send(exchange, 200, JSONObject().put("token", token).put("username", account.optString("name")).toString())
    }

    private fun pack(): ByteArray {
        val bytes = ByteArrayOutputStream()
        TarArchiveOutputStream(GzipCompressorOutputStream(bytes)).use { tar ->
            packFiles.forEach { (name, content) ->
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = content.size.toLong() })
                tar.write(content)
                tar.closeArchiveEntry()
            }
        }
        return bytes.toByteArray()
    }

    private fun send(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") =
        send(exchange, status, body.toByteArray(), type)

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(if (exchange.requestURI.path in cutPaths) body.copyOf(body.size / 2) else body)
    }
}
