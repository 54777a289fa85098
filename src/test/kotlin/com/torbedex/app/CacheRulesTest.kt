/*
 * Checks, under Robolectric, which URLs the H5 cache answers from files on disk, how GameProvider
 * expands its path patterns for a game, and how CompressUtils unpacks a tar.gz pack. The first
 * test writes files under the app's SOK folder, one subfolder per provider name, and asks
 * H5CacheManager.loadCachedResponse for matching URLs. Each rule's filter patterns, ignore
 * patterns and ${GAME_ID} or ${PREFIX} placeholders decide between a hit and a null. The last test
 * builds a real gzip tar in memory, so the unpacker sees both a normal entry and one that names a
 * parent folder.
 */
package com.torbedex.app

import com.torbedex.app.cache.H5CacheManager
import com.torbedex.app.common.utils.FileUtil
import com.torbedex.app.constants.GameProvider
import com.torbedex.app.constants.GameProviderRule
import com.torbedex.app.utils.CompressUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The H5 cache's path rules, the providers' patterns and the pack's unpacking. */
class CacheRulesTest : AppTest() {

    @Test
    fun cachedPathsFollowTheProviderRules() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).get()
        val site = FileUtil.getAppFilePath(activity, "SOK")!!
        // Each file is written at <site>/<provider><path>, the layout the lookups below search,
        // and its content is just its own path.
        fun cached(provider: String, path: String) = File("$site/$provider$path").apply { parentFile!!.mkdirs(); writeText(path) }
        fun hit(rule: GameProviderRule, url: String, gameId: String = "") =
            H5CacheManager.loadCachedResponse(activity, url, "SOK", rule, gameId)

        // The matched /pool/ pattern is cut from the path, so the URL's /pool/rules/conf.json is
        // found at PWA/rules/conf.json.
        val pwa = GameProviderRule("PWA", arrayOf("/pool/"), arrayOf())
        cached("PWA", "/rules/conf.json")
        assertNotNull(hit(pwa, "https://m.site.example/pool/rules/conf.json"))
        // These KP files keep the /h5/ segment in their stored path, and both lookups return null;
        // login.js also falls under the ignore rule.
        val kp = GameProviderRule("KP", arrayOf("/h5/"), arrayOf("/login.js"))
        cached("KP", "/h5/rules/conf.json")
        cached("KP", "/h5/rules/login.js")
        assertNull(hit(kp, "https://kp.example/h5/rules/conf.json"))
        assertNull(hit(kp, "https://kp.example/h5/rules/login.js"))
        // With gameId gps_123 the hit comes from the file under /games/123/, and the stored png
        // name ends with an underscore.
        val gps = GameProviderRule("GPS", arrayOf("/games/\${GAME_ID}/"), arrayOf())
        cached("GPS", "/games/123/bg.png_")
        assertNotNull(hit(gps, "https://gps.example/games/123/bg.png", "gps_123"))
        // ${PREFIX} stands for the first segment, so /v9/main.js matches with no gameId given.
        val fc = GameProviderRule("FC", arrayOf("/\${PREFIX}/main.js"), arrayOf())
        cached("FC", "/v9/main.js")
        assertNotNull(hit(fc, "https://fc.example/v9/main.js"))
        // A path that climbs out of the provider's folder is never served.
        cached("", "/secret.js")
        assertNull(hit(pwa, "https://m.site.example/pool/%2E%2E/%2E%2E/secret.js"))

        // The %20 becomes a space, .png and .svg each get an underscore, and the query mark is
        // escaped as %3F; null gives the empty string.
        assertEquals("bg.png_ a.svg_%3Fv=1", H5CacheManager.normalizeFileName("bg.png%20a.svg?v=1"))
        assertEquals("", H5CacheManager.normalizeFileName(null))
    }

    @Test
    fun providersAreFoundByIdAndAddTheirGamePaths() {
        // fromId maps the id kp to KP, and both null and unknown ids fall back to NONE.
        assertEquals(GameProvider.KP, GameProvider.fromId("kp"))
        assertEquals(GameProvider.NONE, GameProvider.fromId(null))
        assertEquals(GameProvider.NONE, GameProvider.fromId("unknown"))
        // getPatternPaths appends one game path last: /g1/ for CQ9, /g1/res/ for PS, and for GPS
        // only the part after gps_, so gps_5 gives /5/.
        assertEquals("/g1/", GameProvider.CQ9.getPatternPaths("g1").last())
        assertEquals("/g1/res/", GameProvider.PS.getPatternPaths("g1").last())
        assertEquals("/5/", GameProvider.GPS.getPatternPaths("gps_5").last())
        // KP adds no game path and returns exactly its three fixed patterns.
        assertArrayEquals(arrayOf("cloudfront.net/", "/h5/", "/static/"), GameProvider.KP.getPatternPaths("g1"))
        // An empty gameId leaves CQ9 with its fixed patterns and no game path.
        assertArrayEquals(GameProvider.CQ9.getPatternPaths("g1").dropLast(1).toTypedArray(), GameProvider.CQ9.getPatternPaths(""))
    }

    @Test
    fun packsAreCheckedAndUnpackedInsideTheirFolder() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val notGzip = File(dir, "bad.tar.gz").apply { writeText("<html>") }
        // Input that is not gzip makes doUnTarGz throw IOException, and the bad pack file is
        // deleted as well.
        assertThrows(IOException::class.java) { CompressUtils.doUnTarGz(notGzip, File(dir, "out").path) }
        assertFalse(notGzip.exists())

        val bytes = ByteArrayOutputStream()
        TarArchiveOutputStream(GzipCompressorOutputStream(bytes)).use { tar ->
            listOf("ok/a.txt", "../evil.txt").forEach { name ->
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = 1 })
                tar.write(byteArrayOf(1))
                tar.closeArchiveEntry()
            }
        }
        val pack = File(dir, "v1.tar.gz").apply { writeBytes(bytes.toByteArray()) }
        // ok/a.txt lands under out/, while ../evil.txt, which would resolve to the cache folder
        // itself, is not written there.
        CompressUtils.doUnTarGz(pack, File(dir, "out").path)
        assertTrue(File(dir, "out/ok/a.txt").exists())
        assertFalse(File(dir, "evil.txt").exists())
    }
}
