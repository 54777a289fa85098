// Stand-in for XXPermissions (not served): grants come from the host's checkSelfPermission, requests go to the activity.
package com.hjq.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

class XXPermissions private constructor(private val context: Context) {

    private val permissions = mutableListOf<String>()

    fun permission(vararg permissions: String): XXPermissions {
        this.permissions.addAll(permissions)
        return this
    }

    fun permission(vararg groups: Array<String>): XXPermissions {
        groups.forEach { permissions.addAll(it) }
        return this
    }

    /**
     * Asks the activity for the missing permissions and reports the current state: the granted
     * ones through onGranted, the missing ones through onDenied.
     */
    fun request(callback: OnPermissionCallback) {
        val denied = permissions.filterNot { isGranted(context, it) }.toMutableList()
        val granted = permissions.filter { isGranted(context, it) }.toMutableList()
        if (denied.isNotEmpty() && context is Activity) {
            context.requestPermissions(denied.toTypedArray(), REQUEST_CODE)
        }
        if (granted.isNotEmpty()) {
            callback.onGranted(granted, denied.isEmpty())
        }
        if (denied.isNotEmpty()) {
            callback.onDenied(denied, false)
        }
    }

    companion object {
        private const val REQUEST_CODE = 1025

        @JvmStatic
        fun with(context: Context) = XXPermissions(context)

        @JvmStatic
        fun isGranted(context: Context, vararg permissions: String): Boolean =
            permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

        @JvmStatic
        fun isGranted(context: Context, vararg groups: Array<String>): Boolean =
            groups.all { isGranted(context, *it) }

        @JvmStatic
        fun startPermissionActivity(context: Context, permissions: List<String>) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}

interface OnPermissionCallback {
    fun onGranted(permissions: MutableList<String>, all: Boolean)

    fun onDenied(permissions: MutableList<String>, never: Boolean) {}
}

object Permission {
    object Group {
        @JvmField
        val STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
