/*
 * Fills the file table and the site folder before the index screen starts, then waits for the
 * start-up cleanup and checks which files and records survive.
 */
package com.torbedex.app

import org.robolectric.RuntimeEnvironment
import com.torbedex.app.common.utils.FileUtil
import com.torbedex.app.constants.GameProvider
import com.torbedex.app.data.FileDatabase
import com.torbedex.app.data.FileModel
import com.torbedex.app.helper.SharedHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** J6: the index screen's cache cleanup at start. */
class CacheCleanupTest : AppTest() {

    private val files by lazy { FileDatabase.getInstance(RuntimeEnvironment.getApplication()).getFileDao() }

    /**
     * Only the URL keys the record. It is built from the file name under games, even for the file
     * stored under old.
     */
    private fun record(file: File, lastAccess: Long) = FileModel().apply {
        url = "https://m.site.example/images/default/games/${file.name}"
        filePath = file.path
        provider = GameProvider.IMAGES
        lastAccessTime = lastAccess
    }

    @Test
    fun expiredRecordsLoseTheirFiles() {
        val site = File(FileUtil.getAppFilePath(RuntimeEnvironment.getApplication(), "SOK")!!)
        val expired = File(site, "images/default/old/a.png_").apply { parentFile!!.mkdirs(); writeText("old") }
        val fresh = File(site, "images/default/games/b.png_").apply { parentFile!!.mkdirs(); writeText("new") }
        // A day in milliseconds is 86,400,000. The two records are 11 and 9 days old, on either
        // side of the expiry the cleanup applies.
        val day = 24 * 60 * 60 * 1000L
        offMain {
            files.deleteData()
            files.insertData(record(expired, System.currentTimeMillis() - 11 * day))
            files.insertData(record(fresh, System.currentTimeMillis() - 9 * day))
        }
        launchIndex()
        // The whole old folder goes, not only the file in it.
        idleUntil { !expired.parentFile!!.exists() }
        assertTrue(fresh.exists())
        assertNull(offMain { files.getDataByUrl(record(expired, 0).url) })
        assertEquals(fresh.path, offMain { files.getDataByUrl(record(fresh, 0).url) }!!.filePath)
    }

    @Test
    fun withoutRecordsTheSiteFolderIsCleared() {
        SharedHelper.setPwaVersion("v2")
        val site = File(FileUtil.getAppFilePath(RuntimeEnvironment.getApplication(), "SOK")!!)
        // With the table empty, every folder except the current version v2 and images is removed.
        listOf("v1", "v2", "images", "PWA").forEach { File(site, it).mkdirs() }
        offMain { files.deleteData() }
        launchIndex()
        idleUntil { !File(site, "v1").exists() && !File(site, "PWA").exists() }
        assertTrue(File(site, "v2").exists())
        assertTrue(File(site, "images").exists())
    }
}
