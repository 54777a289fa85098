/*
 * Bridges a WebView page to native image saving. getBase64StringFromBlobUrl builds a javascript:
 * URL that fetches a blob, reads it as a data URL and calls Android.getBase64FromBlobData, so the
 * page must see this class under that name. That method strips any data-URL prefix, decodes the
 * base64 into a Bitmap and passes it to saveImageToGallery, which writes a JPEG and registers it
 * with the media store. Errors are printed and swallowed, so the page gets nothing back.
 */
package com.torbedex.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream

class JavaScriptInterface
/**
 * The context is held for this object's lifetime; only its application context is passed on when
 * saving.
 */
internal constructor(private val context: Context) {
    private fun convertBase64StringToPngAndSave(base64Data: String) {
        try {
            // A data URL such as "data:image/png;base64,AAAA" is cut after its first comma,
            // leaving "AAAA"; a bare base64 string passes through unchanged.
            val base64Image: String = if (base64Data.contains(",")) {
                val commaIndex = base64Data.indexOf(",")
                base64Data.substring(commaIndex + 1)
            } else {
                base64Data
            }
            val imageBytes: ByteArray =
                Base64.decode(base64Image, Base64.DEFAULT)
            // decodeByteArray returns null for bytes it cannot read as an image, and the !! below
            // then throws into the catch.
            val bitmap = BitmapFactory.decodeByteArray(
                imageBytes,
                0,
                imageBytes.size
            )
            saveImageToGallery(context.applicationContext, bitmap!!)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    // Logs the whole payload before decoding; every exception is caught inside, so nothing thrown
    // reaches the page.
    @SuppressLint("LongLogTag")
    @JavascriptInterface
    @Throws(Exception::class)
    fun getBase64FromBlobData(base64Data: String) {
        Timber.tag("JSDownload").d("setDownloadListener\uD83D\uDCDD : %s", base64Data)
        convertBase64StringToPngAndSave(base64Data)
    }

    companion object {
        @JvmStatic
        fun getBase64StringFromBlobUrl(blobUrl: String): String {
            // Any URL containing the text "blob" gets the fetch script with blobUrl spliced in;
            // anything else gets a script that only logs.
            return if (blobUrl.contains("blob")) {
                "javascript: var xhr = new XMLHttpRequest();\n" +
                        "                    xhr.open('GET', '" + blobUrl + "', true);\n" +
                        "                    xhr.setRequestHeader('Content-type','application/pdf');\n" +
                        "                    xhr.responseType = 'blob';\n" +
                        "                    xhr.onload = function(e) {\n" +
                        "                        if (this.status == 200) {\n" +
                        "                            var blobPdf = this.response;\n" +
                        "                            var reader = new FileReader();\n" +
                        "                            reader.readAsDataURL(blobPdf);\n" +
                        "                            reader.onloadend = function() {\n" +
                        "                                base64data = reader.result;\n" +
                        "                                Android.getBase64FromBlobData(base64data);\n" +
                        "                            }\n" +
                        "                        }\n" +
                        "                    };\n" +
                        "                    xhr.send();"
            } else {
                "javascript: console.log('It is not a Blob URL');"
            }
        }

        @JvmStatic
        fun saveImageToGallery(context: Context, bmp: Bitmap): String {
            var savedImagePath: String = ""

            // Create a name for the saved image
            val currentTimeMillis = System.currentTimeMillis()
            // Named by the current time in milliseconds, e.g. 1234567890123.jpg; two saves in the
            // same millisecond share a name and the second overwrites the first.
            val imageFileName = "$currentTimeMillis.jpg"
            // The if expression binds the separator and "SOK" to the else branch only: on API 30
            // and up the file goes straight into the app's private files directory, on older
            // versions into a SOK folder on external storage.
            val storagePath =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) context.filesDir.absolutePath else Environment.getExternalStorageDirectory()
                    .toString() + File.separator + "SOK"


            try {
                val file = File(storagePath)
                if (!file.exists()) {
                    file.mkdir()
                }
                val imageFile = File(file, imageFileName)
                FileOutputStream(imageFile).use { fOut ->
                    // Writing the bitmap to the output stream
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                    fOut.flush()
                }


                // The page calls in on the WebView's bridge thread, which has no Looper for a toast.
                Handler(Looper.getMainLooper()).post { Toast.makeText(context, "FILE DOWNLOADED", Toast.LENGTH_SHORT).show() }

                // On API 30 and up the file sits in private storage, so insertImage adds a
                // separate copy of the bitmap to the shared gallery; older versions have the
                // scanner index the file in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    MediaStore.Images.Media.insertImage(
                        context.getContentResolver(),
                        bmp,
                        "",
                        ""
                    )
                    context.sendBroadcast(
                        Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + imageFile.absolutePath)
                        )
                    )
                } else {
                    MediaScannerConnection.scanFile(
                        context, arrayOf(imageFile.absolutePath), null, null
                    )
                }


                // Set only after writing, posting the toast and the media scan steps all complete
                // without throwing.
                savedImagePath = imageFile.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return savedImagePath
        }
    }
}
