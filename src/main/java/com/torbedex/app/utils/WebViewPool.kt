/*
 * Lends out at most one WebView built early on the application context. acquire hands it over once
 * and points its MutableContextWrapper at the caller's context, so later calls build a fresh view.
 * release detaches and destroys a view, and cleanup does the same for a view that was never
 * acquired.
 */
package com.torbedex.app.utils

import android.app.Application
import android.content.Context
import android.content.MutableContextWrapper
import android.view.ViewGroup
import com.github.lzyzsd.jsbridge.BridgeWebView

/**
 * Keeps one WebView created ahead of time, on a context that is switched to the screen that
 * acquires it. Without a preloaded one, acquire creates a new WebView.
 */
object WebViewPool {
    private var preloaded: BridgeWebView? = null

    fun preload(application: Application) {
        // A second preload while one view is waiting keeps the first.
        if (preloaded == null) {
            preloaded = BridgeWebView(MutableContextWrapper(application))
        }
    }

    fun acquire(context: Context): BridgeWebView {
        val webView = preloaded ?: return BridgeWebView(context)
        preloaded = null
        (webView.context as MutableContextWrapper).baseContext = context
        return webView
    }

    fun release(webView: BridgeWebView?) {
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.stopLoading()
            it.destroy()
        }
    }

    fun cleanup() {
        release(preloaded)
        preloaded = null
    }
}
