/*
 * Extracts a gzip-compressed tar archive into a directory after checking the file's first two
 * bytes for the gzip signature. A null file or an empty destination returns without doing
 * anything. A source that fails the check is deleted and reported as an IOException. Otherwise the
 * file, buffer, gzip and tar streams are stacked, and each is closed by use when extraction ends
 * or fails.
 */
package com.torbedex.app.utils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import timber.log.Timber

object CompressUtils {
    /**
     * 解壓縮 .tgz 檔案（tar.gz 格式）
     *
     * @param srcfile  解壓縮來源檔案
     * @param destpath 解壓縮輸出目錄（解壓縮後，資料夾路徑：destpath）
     * @throws IOException
     */
    @Throws(IOException::class)
    @JvmStatic
    fun doUnTarGz(srcfile: File?, destpath: String?) {
        if (srcfile == null || destpath == null || destpath.isEmpty()) {
            return
        }

        // 檢查檔案是否為有效的 gzip 格式
        if (!isGzipFile(srcfile)) {
            Timber.tag("DownloadUtils").e("檔案不是有效的 gzip 格式: ${srcfile.name}, size=${srcfile.length()}")
            srcfile.delete()
            throw IOException("下載的檔案不是有效的 tar.gz 格式")
        }

        // From here on, errors are logged and rethrown as IOException, so a failed extraction,
        // even with some files written, never returns as a success.
        try {
            Timber.tag("DownloadUtils").d("doUnTarGz start, file size=${srcfile.length()}")
            // One 4096-byte buffer is reused for copying every entry.
            val buffer = ByteArray(4096)
            FileInputStream(srcfile).use { fileIn ->
                BufferedInputStream(fileIn).use { buffIn ->
                    GzipCompressorInputStream(buffIn).use { gzIn ->
                        TarArchiveInputStream(gzIn).use { tarIn ->
                            val destDir = File(destpath).canonicalPath
                            var entry: TarArchiveEntry? = tarIn.nextTarEntry
                            while (entry != null) {
                                val file = File(destpath + File.separator + entry.name)
                                // 略過會寫到輸出目錄之外的項目
                                val filePath = file.canonicalPath
                                // Appending the separator stops a sibling directory such as
                                // /data/out2 from passing as inside /data/out; an entry named ../x
                                // under /data/out resolves to /data/x and is skipped.
                                if (filePath != destDir && !filePath.startsWith(destDir + File.separator)) {
                                    entry = tarIn.nextTarEntry
                                    continue
                                }
                                if (entry.isDirectory) {
                                    file.mkdirs()
                                } else {
                                    (file.parentFile)?.let { parentDir ->
                                        if (!parentDir.exists()) {
                                            parentDir.mkdirs()
                                        }
                                    }

                                    BufferedOutputStream(FileOutputStream(file)).use { dest ->
                                        var length: Int
                                        // read on the tar stream returns only the current entry's
                                        // bytes and then -1 at its end, so this loop copies
                                        // exactly one file.
                                        while (tarIn.read(buffer).also { length = it } != -1) {
                                            dest.write(buffer, 0, length)
                                        }
                                        dest.flush()
                                    }
                                }
                                entry = tarIn.nextTarEntry
                            }
                            Timber.tag("DownloadUtils").d("doUnTarGz complete")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag("DownloadUtils").e(e, "doUnTarGz error")
            // IOExceptions are rethrown as they are, and any other Exception is wrapped in an
            // IOException, which matches the declared @Throws type.
            throw e as? IOException ?: IOException(e)
        }
    }

    private const val GZIP_MAGIC_1 = 0x1F
    private const val GZIP_MAGIC_2 = 0x8B

    /**
     * 檢查檔案是否為有效的 gzip 格式（檢查 magic bytes）
     */
    @JvmStatic
    fun isGzipFile(file: File): Boolean {
        // A missing file, or one shorter than two bytes, cannot hold the signature and is rejected
        // without being opened.
        if (!file.exists() || file.length() < 2) {
            return false
        }
        return try {
            FileInputStream(file).use { fis ->
                val byte1 = fis.read()
                val byte2 = fis.read()
                // FileInputStream.read returns 0 to 255, or -1 at end of file, so the unsigned
                // constants compare directly; a failure while reading falls to the catch and gives
                // false.
                byte1 == GZIP_MAGIC_1 && byte2 == GZIP_MAGIC_2
            }
        } catch (e: Exception) {
            false
        }
    }
}
