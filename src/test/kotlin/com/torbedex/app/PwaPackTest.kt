/*
 * Follows the PWA pack from download to disk: after full page progress, the version the server
 * names is fetched, unpacked into a folder of that name, and older version folders are removed. A
 * hand-made archive that is cut short shows that unpacking fails.
 */
package com.torbedex.app

import android.Manifest
import backend.Backend
import com.torbedex.app.common.utils.FileUtil
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.utils.CompressUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.random.Random
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J14: once the page has loaded, the PWA pack of the current version is downloaded and unpacked. */
class PwaPackTest : AppTest() {

    @Test
    fun packIsUnpackedRenamedAndOlderVersionsRemoved() {
        Backend.packVersion = "v2"
        Backend.packFiles = mapOf("index.html" to "<html/>".toByteArray(), "img/logo.png" to byteArrayOf(7, 7))
        val activity = launchIndex().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)
        val site = File(FileUtil.getAppFilePath(activity, "SOK")!!)
        // A v1 folder from an earlier version, which must be gone once v2 is in place.
        File(site, "v1/index.html").apply { parentFile!!.mkdirs(); writeText("old") }
        chromeClient(activity).onProgressChanged(webView(activity), 100)
        // Unpacking ends after the callback returns, so the test polls for the end state.
        idleFor(600)
        idleUntil { File(site, "v2/img/logo.png_").exists() && !File(site, "v1").exists() }
        assertEquals("v2", SharedHelper.getPwaVersion())
        assertEquals("<html/>", File(site, "v2/index.html").readText())
        // index.html keeps its name, but img/logo.png is stored only as logo.png_, and the
        // downloaded archive is deleted.
        assertFalse(File(site, "v2/img/logo.png").exists())
        assertFalse(File(site, "v2.tar.gz").exists())
        // Fetched from the pool path named after the version.
        assertTrue(Backend.requests.contains("GET storage.example/site_resources/pool/v2.tar.gz"))
    }

    @Test
    fun aTruncatedPackFailsToUnpack() {
        val bytes = ByteArrayOutputStream()
        TarArchiveOutputStream(GzipCompressorOutputStream(bytes)).use { tar ->
            tar.putArchiveEntry(TarArchiveEntry("index.html").apply { size = 50_000 })
            tar.write(Random(1).nextBytes(50_000))
            tar.closeArchiveEntry()
        }
        // Random bytes barely compress, so keeping half of the archive ends the stream partway
        // through the 50,000-byte entry.
        val pack = File.createTempFile("pack", ".tar.gz").apply { writeBytes(bytes.toByteArray().copyOf(bytes.size() / 2)) }
        assertThrows(IOException::class.java) { CompressUtils.doUnTarGz(pack, pack.parent + "/v3") }
    }
}
