/*
 * Builds app storage paths and extracts file names from paths.
 */
package com.torbedex.app.common.utils

import android.content.Context
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import java.io.File

object FileUtil {

    @JvmStatic
    fun getAppFilePath(mContext: Context, site: String): String? {
        // On Android 10 and later this uses the app-specific external directory; if that is
        // unavailable the result is null. Earlier versions use the shared external storage root.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mContext.getExternalFilesDir(null)?.absolutePath?.let { "$it/$site" }
        } else {
            Environment.getExternalStorageDirectory().toString() + File.separator + site
        }

    }

    //获取文件名
    fun getFileName(filePath: String): String = if (!TextUtils.isEmpty(filePath)) {
        try {
            val separator = File.separator
            // 索引下标到文件名
            val subIndex = filePath.lastIndexOf(separator) + 1
            // lastIndexOf returns -1 when there is no separator, which makes subIndex 0. For
            // example, "a/b.txt" gives 2 and yields "b.txt".
            if (subIndex != 0) {
                filePath.substring(subIndex)
            } else {
                filePath
            }
        } catch (e: Exception) {
            ""
        }
    } else {
        filePath
    }
}
