/*
 * Returns the installed app's version name, read through BaseApplication.context's package
 * manager, and exposes a fixed scoped-storage setting.
 */
package com.torbedex.app.utils

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.torbedex.app.base.BaseApplication
import timber.log.Timber

object AppUtils {
    fun getVersion(): String {
        return getVersionName()
    }

    private fun getVersionName(): String {
        // Falls back to an empty string, not null, when the package lookup fails; getVersion
        // passes this value through unchanged.
        var versionName = ""
        try {
            val packageInfo: PackageInfo = BaseApplication.context.getPackageManager()
                .getPackageInfo(BaseApplication.context.getPackageName(), 0)
            versionName = packageInfo.versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.tag("ERROR").d("getVersionName Exception ->: %s", e.message)
        }
        return versionName
    }

    val isUseScopedStorage: Boolean
        /**
         * 是否使用 ScopedStorage 機制，目前固定回傳 false
         */
        get() {
            BaseApplication.mContext
            return false
        }
}
