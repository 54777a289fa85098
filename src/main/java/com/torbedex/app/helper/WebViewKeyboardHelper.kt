/*
 * Resizes the activity's root content view so its bottom edge follows the visible part of the
 * window, such as the area above the soft keyboard. After each layout pass, a global layout
 * listener compares the bottom of the visible window frame with the root view height. It then sets
 * the content height to either the visible part or the full screen. Adjustments happen only
 * between addLayoutListener and removeLayoutListener.
 */
package com.torbedex.app.helper

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import timber.log.Timber

/**
 * This is a process-wide single instance, bound to the activity last passed to getOrCreate.
 */
class WebViewKeyboardHelper private constructor(private val activity: Activity) {
    /**
     * The first child of the system content frame; its layout params are FrameLayout.LayoutParams
     * because its parent is a FrameLayout.
     */
    private val contentView: View = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
    private val contentParams: FrameLayout.LayoutParams =
        contentView.layoutParams as FrameLayout.LayoutParams
    /**
     * Starts at 0, so the first layout pass always sets a height.
     */
    private var lastUsableHeight = 0


    private val usableHeight: Int
        get() {

            val r = Rect()
            contentView.getWindowVisibleDisplayFrame(r)
            return r.bottom

        }

    /**
     * Kept in one field so removeLayoutListener can unregister the same object that was added.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        adjustLayoutForKeyboard()
    }

    private fun adjustLayoutForKeyboard() {
        val usableHeightNow = usableHeight
        Timber.tag("FSHelper").d("📐usableHeightNow : %s", usableHeightNow)
        if (usableHeightNow != lastUsableHeight) {
            val screenHeight = contentView.rootView.height
            // For a 2000 px root view and a visible bottom of 1200, diff is 800, above 500, so
            // height becomes 1200; a bottom of 1900 gives diff 100 and the full 2000.
            val diff = screenHeight - usableHeightNow
            Timber.tag("FSHelper").d("\u2702\ufe0fdiff : %s", diff)
            // more than a quarter of the screen hidden means the soft keyboard is shown
            if (diff > screenHeight / 4) {
                Timber.tag("FSHelper").d("\u2b06\u2b06\u2b06 \ufe0fkeyboard visible")
                contentParams.height = screenHeight - diff
            } else {
                Timber.tag("FSHelper").d("\u2b07\u2b07\u2b07 \ufe0fkeyboard hidden")
                contentParams.height = screenHeight
            }
            contentView.requestLayout()
            lastUsableHeight = usableHeightNow
        }
    }

    fun removeLayoutListener() {
        contentView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    fun addLayoutListener() {
        contentView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    companion object {
        @Volatile
        private var instance: WebViewKeyboardHelper? = null

        fun getOrCreate(activity: Activity): WebViewKeyboardHelper {
            // A helper for a different activity replaces the stored one; the old helper's listener
            // stays registered until removeLayoutListener is called on it.
            return instance?.takeIf { it.activity === activity } ?: synchronized(this) {
                instance?.takeIf { it.activity === activity } ?: WebViewKeyboardHelper(activity).also { instance = it }
            }
        }
    }
}
