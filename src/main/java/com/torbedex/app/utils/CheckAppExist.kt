/*
 * Reports whether the package in FACEBOOK_PACKAGE is installed: getPackageInfo throws
 * NameNotFoundException when it is not, and that becomes false.
 */
package com.torbedex.app.utils

import android.content.Context
import android.content.pm.PackageManager

object CheckAppExist {
    private const val FACEBOOK_PACKAGE = "com.facebook.katana"

    fun checkFacebookExist(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(FACEBOOK_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
