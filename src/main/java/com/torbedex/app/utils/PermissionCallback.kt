/*
 * Single-method listener told whether a permission was granted.
 */
package com.torbedex.app.utils

interface PermissionCallback {
    fun onPermission(isGranted: Boolean)
}
