/*
 * Runs the click action once, then ignores further clicks until a delayed post on the view
 * re-enables it after intervalMillis.
 */
package com.torbedex.app.utils

import android.view.View
import androidx.core.view.postDelayed

class DebouncingOnClickListener (
    private val intervalMillis: Long,
    private val doClick: (View) -> Unit
) : View.OnClickListener {

    private var enabled = true

    override fun onClick(v: View) {
        if (enabled) {
            enabled = false
            v.postDelayed(intervalMillis) { enabled = true }
            doClick(v)
        }
    }
}
