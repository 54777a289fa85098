/*
 * Sets window-level flags that hide the navigation bar or stop a window from taking focus.
 */
package com.torbedex.app.utils

import android.view.View
import android.view.Window
import android.view.WindowManager

object NavigationBarUtil {
    /**
     * 隱藏底部辦到導航列
     */
    fun hideNavigationBar(window: Window) {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        // Each visibility change, such as the user swiping the bar back, reapplies sticky
        // immersive fullscreen; this replaces any earlier listener on the decor view.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }


    /**
     * 設置視窗不可聚焦
     */
    fun setNotFocusable(window: Window) {
        // Passing the flag as both value and mask sets only that bit and leaves the other window
        // flags as they were.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
    }

    /**
     * 清除不可聚焦狀態
     */
    fun clearNotFocusable(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }
}
