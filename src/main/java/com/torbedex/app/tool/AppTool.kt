/*
 * Reads the installed app's version name through the package manager, sets or clears the
 * fullscreen window flag on an activity, and stores the display's long and short pixel sides in
 * AppCache. The version and SDK helpers read AppCache.appContext, so that context must be set
 * before they run.
 */
package com.torbedex.app.tool

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.WindowManager
import com.torbedex.app.application.AppCache
import timber.log.Timber

object AppTool {
    @JvmStatic
    fun getVersionOrNull(): String? {
        // Any exception other than a package-not-found lookup escapes getVersionName; this catch
        // logs it and returns null, so callers get null for every failure.
        return try {
            getVersionName()
        } catch (e: Exception) {
            Timber.tag("ERROR").d("getAppVersionCodeFromPackage Exception ->: %s", e.message)
            null
        }
    }

    @JvmStatic
    fun getVersionName(): String? {
        // Stays null when the app's own package is reported as not found, or when the package has
        // no versionName.
        var versionName: String? = null
        try {
            val packageInfo = AppCache.appContext
                .packageManager
                .getPackageInfo(AppCache.appContext.packageName, 0)
            versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.tag("ERROR").d("getVersionName Exception ->: %s", e.message)
        }
        return versionName
    }

    @JvmStatic
    val isTargetSdk30OrAbove: Boolean
        /**
         * 讀取 targetSdkVersion 後固定回傳 false
         */
        get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val targetSdkVersion = AppCache.appContext.applicationInfo.targetSdkVersion
            }
            return false
        }

    /**
     * 設定為全螢幕
     *
     * @param activity
     * @param isFull   true : 進入遊戲時的全螢幕設定
     * false : 從遊戲退出時的螢幕設定
     */
    @JvmStatic
    fun setFullScreen(activity: Activity, isFull: Boolean) {
        val window = activity.window
        val params = window.attributes
        if (isFull) {
            // OR sets only the fullscreen bit and AND with the inverted mask clears only that bit,
            // so every other window flag is kept.
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        } else {
            params.flags = params.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
        }
        // Assigning the edited attributes back to the window is what applies the changed flags;
        // editing params alone does not.
        window.attributes = params
    }

    /**
     * 把寬、高存入靜態遍歷
     *
     * @param context
     */
    @JvmStatic
    fun cacheScreenSize(context: Context) {
        val dMetric = context.resources.displayMetrics
        val width = dMetric.widthPixels
        val height = dMetric.heightPixels
        // The longer side always goes to setScreenLongSide and the shorter to setScreenShortSide,
        // so rotation does not change the values. For example, 1080x2400 and 2400x1080 both store 2400 and
        // 1080.
        if (width > height) {
            AppCache.setScreenLongSide(width)
            AppCache.setScreenShortSide(height)
        } else {
            AppCache.setScreenLongSide(height)
            AppCache.setScreenShortSide(width)
        }
    }
}
