/*
 * Deletes a site's cached files on Android 8.0 and later and keeps its file-record database in
 * step. delCache removes records older than a cutoff together with their files or folders, and
 * calls delAllCache when no records exist. delAllCache deletes every top-level entry except images
 * and the one named after version on a background thread, then clears all records. Both set the
 * shared fileDao first.
 */
package com.torbedex.app.cache

import android.app.Activity
import android.os.Build
import com.torbedex.app.common.utils.FileUtil
import com.torbedex.app.constants.GameProvider
import com.torbedex.app.data.FileDao
import com.torbedex.app.data.FileDatabase
import java.io.File
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

object CacheHelper {
    private val TAG = CacheHelper::class.java.simpleName
    /**
     * Built lazily from the first Activity passed in and shared by later calls.
     */
    private var fileDao: FileDao? = null

    private fun deleteFiles(fileNames: List<String>, version: String?, path: String) {
        Timber.tag(TAG).d("⭕️ start")
        for (fileName in fileNames) {
            Timber.tag(TAG).d("fileNames - $fileName")
            // A null version matches no name, so then every listed entry is deleted.
            if (fileName != version) {
                try {
                    val file = File(path, fileName)
                    if (file.exists()) {
                        Timber.tag(TAG).d("del fileNames - $fileName , ${file.path}")
                        file.deleteRecursively()
                    }
                } catch (e: IOException) {
                    Timber.tag(TAG).d("IOException: $e")
                } catch (e: Exception) {
                    Timber.tag(TAG).d("Exception: $e")
                }
            }
        }

        // The wipe is not awaited, so the finish log may come first.
        GlobalScope.launch(Dispatchers.IO) {
            fileDao?.deleteData()
        }

        Timber.tag(TAG).d("✅ clear finished")
    }

    fun delAllCache(site: String, context: Activity, version: String?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Timber.tag(TAG).d("⭕️ delAllCache - Android 8.0以下不支援")
            return
        }

        val path = FileUtil.getAppFilePath(context, site) ?: return
        val dir = File(path, "")
        val fileNames = mutableListOf<String>()
        if (fileDao == null) {
            fileDao = FileDatabase.getInstance(context).getFileDao()
        }

        // Yields the folder itself and its direct children; deeper files go with their parent.
        dir.walk().maxDepth(1)
            .filter { it.name != "images" }
            .forEach { fileNames.add(it.name) }

        // Returns before any file is removed.
        Thread { deleteFiles(fileNames, version, path) }.start()
    }

    fun delCache(site: String, keepDays: Int, context: Activity, version: String?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return

        val calendar = Calendar.getInstance()
        // Example: keepDays 7 gives the same clock time seven days earlier, passed on as epoch
        // milliseconds.
        calendar.add(Calendar.DAY_OF_MONTH, -keepDays)
        val targetDate = calendar.getTime()
        if (fileDao == null) {
            fileDao = FileDatabase.getInstance(context).getFileDao()
        }
        GlobalScope.launch(Dispatchers.IO) {
            try {
                fileDao?.getAllData()?.let {
                    // No records left: clear the whole cache folder
                    if (it.isEmpty()) {
                        delAllCache(site, context, version)
                    }
                }
            } catch (e: Exception) {
                Timber.tag("FileList🗂").e("delAllCache fail")
            }

            fileDao?.getExpiredData(targetDate.time)?.also {
                Timber.tag("FileList🗂").d("remove size = ${it.size}")
            }?.forEach { item ->
                val provider: GameProvider? = fileDao?.getDataByUrl(item?.url)?.run {
                    fileDao?.deleteItem(this)
                    this.provider
                }
                item?.let {
                    File(it.filePath).takeIf { it.isFile && it.exists() }?.let { file ->
                        val dir = file.parentFile

                        // Remove the whole parent folder unless it is the provider's own folder
                        dir?.takeIf {
                            // Elvis binds tighter than !=, so a missing provider compares the name
                            // against the fallback.
                            it.isDirectory && it.name != provider?.id ?: ""
                        }?.deleteRecursively() ?: run {
                            file.delete()
                        }
                    }
                }
            }
        }
    }
}
