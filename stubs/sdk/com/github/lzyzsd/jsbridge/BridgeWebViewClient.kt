// Stand-in for JsBridge's BridgeWebViewClient (not served): routes yy:// URLs to the BridgeWebView.
package com.github.lzyzsd.jsbridge

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Unlike the library's client, this never injects the bridge script when a page finishes loading.
 */
open class BridgeWebViewClient(private val webView: BridgeWebView?) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        return when {
            url.startsWith(BridgeWebView.RETURN_DATA) -> {
                webView?.handlerReturnData(url)
                true
            }
            url.startsWith(BridgeWebView.SCHEME) -> {
                webView?.flushMessageQueue()
                true
            }
            else -> super.shouldOverrideUrlLoading(view, request)
        }
    }
}
