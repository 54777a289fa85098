/*
 * Decides which storage-related runtime permissions the app must hold on the running device and
 * asks for them through XXPermissions, with separate camera check and request helpers. The storage
 * list depends on AppTool.isTargetSdk30OrAbove, the OS level and the app's targetSdkVersion, and
 * notification permission is added from API 33 up. getPermissionArray and checkStoragePermission
 * build that same list independently. requestPermission first checks whether every listed
 * permission is held and prompts only when not. A shared instance comes from getInstance, which
 * keeps the Context passed on the first call.
 */
package com.torbedex.app.utils

import android.Manifest
import android.content.Context
import android.os.Build
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.torbedex.app.tool.AppTool
import timber.log.Timber

class PermissionUtil private constructor(private val ctx: Context) {

    /**
     * 查看是否有相应权限
     */
    private fun checkPermission(): Boolean {
        // An empty list means nothing is required, so the check passes without consulting
        // XXPermissions.
        if (getPermissionArray().isEmpty()){
            return true
        }
        val permissionArray = getPermissionArray()
        val isGranted = XXPermissions.isGranted(ctx, *permissionArray)
        Timber.d("XXXX checkPermission, isGranted = $isGranted")
        return isGranted
    }

    private fun getPermissionArray(): Array<String> {
        // Branch choice: if AppTool.isTargetSdk30OrAbove is true, no storage permission is listed
        // at all. Otherwise a device or target above API 32 selects READ_MEDIA_IMAGES, API 30+ on
        // both device and target selects MANAGE_EXTERNAL_STORAGE, and anything else uses the
        // XXPermissions storage group. Example: device API 29 with target 31 fails both tests (29
        // and 31 are not above 32, and 29 is below 30), so it gets the storage group.
        val permissionArray: MutableList<String> = if (AppTool.isTargetSdk30OrAbove) {
            Timber.d("XXXX Android 11 , store version!!")
            mutableListOf()
        }else{
            // S_V2 is API 32, so "greater than" means API 33 or newer on either the device or the
            // target.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 || ctx.applicationInfo.targetSdkVersion > Build.VERSION_CODES.S_V2) {
                Timber.d("XXXX Android SDK 33 , apk version!!")
                mutableListOf<String>(
                    "android.permission.READ_MEDIA_IMAGES",
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ctx.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.R) {
                Timber.d("XXXX Android 11 , apk version!!")
                mutableListOf<String>(
                    "android.permission.MANAGE_EXTERNAL_STORAGE"
                )
            } else {
                Timber.d("XXXX Android 11 以下版本")
                val p = mutableListOf<String>()
                p.addAll(Permission.Group.STORAGE)
                p
            }
        }
        // POST_NOTIFICATIONS exists only from API 33, so it is appended just on such devices, even
        // when the storage part is empty. For example, an API 33 device with isTargetSdk30OrAbove
        // true yields only this one permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionArray.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // A fresh array is built on every call, and callers call this more than once. They rely on
        // the same device and app state giving the same list each time.
        return permissionArray.toTypedArray()
    }

    /**
     * 申请权限
     */
    fun requestPermission() {

        // checkPermission already reports true for an empty list, so the emptiness test is a
        // second guard. The list is rebuilt for the actual request.
        if (!checkPermission() && getPermissionArray().isNotEmpty()) {
            val permissionArray = getPermissionArray()
            XXPermissions.with(ctx).permission(*permissionArray).request(object : OnPermissionCallback {
                // When never is true the user blocked further prompts, so the denied permissions
                // go to XXPermissions.startPermissionActivity to be granted by hand. Neither
                // branch reports anything back to the caller.
                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    if (never) {
                        Timber.d("XXXX 被永久拒絕授權，需手動授予權限")
                        XXPermissions.startPermissionActivity(ctx, permissions)
                    } else {
                        Timber.d("XXXX 獲取權限失敗")
                    }
                }

                // all is false when only some of the requested permissions were granted. Both
                // cases only log.
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    if (all) {
                        Timber.d("XXXX 獲取storage read/write權限成功")
                    } else {
                        Timber.d("XXXX 獲取部分權限成功")
                    }
                }
            })
        }
    }

    companion object {
        /**
         * The field is public and mutable, so code outside getInstance can replace or clear it.
         * Whatever it holds keeps the Context it was built with.
         */
        var instance: PermissionUtil? = null

        @JvmStatic
        fun getInstance(context: Context): PermissionUtil? {
            if (instance == null) {
                synchronized(PermissionUtil::class.java) {
                    if (instance == null) {
                        instance = PermissionUtil(context)
                    }
                }
            }
            return instance
        }

        /**
         * 检测相机权限
         */
        fun checkCameraPermission(context: Context): Boolean {
            // Checks CAMERA without showing any prompt.
            val isGranted = XXPermissions.isGranted(context, arrayOf(Manifest.permission.CAMERA))
            Timber.d("XXXX checkPermission, camera isGranted = $isGranted")
            return isGranted
        }

        /**
         * Unlike requestPermission, this does not check first, so it goes to XXPermissions even
         * when CAMERA is already held. The outcome reaches the caller through
         * callback.onPermission.
         */
        fun requestCameraPermission(context: Context, callback: PermissionCallback) {
            val permissionArray: Array<String> = arrayOf<String>(Manifest.permission.CAMERA)
            XXPermissions.with(context).permission(permissionArray).request(object : OnPermissionCallback {
                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    if (never) {
                        Timber.d("XXXX camera被永久拒絕授權，需手動授予權限")
                        XXPermissions.startPermissionActivity(context, permissions)
                    } else {
                        Timber.d("XXXX camera獲取權限失敗")
                    }
                    // Any denial, permanent or not, reports false; only a full grant reports true.
                    callback.onPermission(false)
                }

                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    if (all) {
                        Timber.d("XXXX camera獲取權限成功")
                    } else {
                        Timber.d("XXXX camera獲取部分權限成功")
                    }
                    callback.onPermission(all)
                }
            })
        }

        /**
         * Repeats getPermissionArray's branching without needing an instance, so the two must be
         * changed together. As in checkPermission, an empty list counts as granted.
         */
        fun checkStoragePermission(context: Context): Boolean {
            val permissionArray: MutableList<String> = if (AppTool.isTargetSdk30OrAbove) {
                Timber.d("XXXX Android 11 , store version!!")
                mutableListOf()
            }else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 || context.applicationInfo.targetSdkVersion > Build.VERSION_CODES.S_V2) {
                    Timber.d("XXXX Android SDK 33 , apk version!!")
                    mutableListOf<String>(
                        "android.permission.READ_MEDIA_IMAGES",
                    )
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.R) {
                    Timber.d("XXXX Android 11 , apk version!!")
                    mutableListOf<String>(
                        "android.permission.MANAGE_EXTERNAL_STORAGE"
                    )
                } else {
                    Timber.d("XXXX Android 11 以下版本")
                    val p = mutableListOf<String>()
                    p.addAll(Permission.Group.STORAGE)
                    p
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionArray.add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (permissionArray.isEmpty()) {
                return true
            }
            val isGranted = XXPermissions.isGranted(context, *permissionArray.toTypedArray())
            Timber.d("XXXX checkPermission, isGranted = $isGranted")
            return isGranted
        }

    }


}
