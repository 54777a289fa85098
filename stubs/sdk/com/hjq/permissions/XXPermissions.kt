// Stand-in for XXPermissions (not served): grants come from the host's checkSelfPermission, requests go through the activity's result registry.
package com.hjq.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.util.concurrent.atomic.AtomicInteger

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
     * Asks the activity for the missing permissions through its result registry and reports the
     * user's answer: the granted ones through onGranted, the denied ones through onDenied (never when
     * a denial is permanent). With nothing missing it answers at once.
     */
    fun request(callback: OnPermissionCallback) {
        val missing = permissions.filterNot { isGranted(context, it) }
        // Without a ComponentActivity nothing is asked and the current grants are reported,
        // whereas the library prompts from any activity.
        if (missing.isEmpty() || context !is ComponentActivity) {
            answer(callback, permissions.associateWith { isGranted(context, it) })
            return
        }
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = context.activityResultRegistry.register(
            "XXPermissions#${requests.getAndIncrement()}",
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher?.unregister()
            answer(callback, permissions.associateWith { result[it] ?: isGranted(context, it) })
        }
        launcher.launch(missing.toTypedArray())
    }

    private fun answer(callback: OnPermissionCallback, results: Map<String, Boolean>) {
        val granted = results.filterValues { it }.keys.toMutableList()
        val denied = results.filterValues { !it }.keys.toMutableList()
        if (granted.isNotEmpty()) {
            callback.onGranted(granted, denied.isEmpty())
        }
        if (denied.isNotEmpty()) {
            // A denial the activity would no longer explain is a permanent one ("don't ask again").
            callback.onDenied(denied, denied.any { context is Activity && !context.shouldShowRequestPermissionRationale(it) })
        }
    }

    companion object {
        private val requests = AtomicInteger()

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
            // This opens the app's details settings whatever the permissions, whereas the library
            // picks a settings page suited to them.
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
