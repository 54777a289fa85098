/*
 * Lets WebView clients answer a request from the local H5 cache; null provider and game ids are
 * passed on as empty strings.
 */
package com.torbedex.app.utils

import android.content.Context
import android.webkit.WebResourceResponse
import com.torbedex.app.cache.H5CacheManager

object WebViewUtil {
    /**
     * Serves the URL from the site's H5 cache for the given provider, or null to load it from the
     * network.
     */
    fun getReplacedWebResourceResponse(
        context: Context,
        url: String,
        providerId: String?,
        gameId: String? = ""
    ): WebResourceResponse? {
        return H5CacheManager.interceptRequest(context, url, "SOK", providerId.orEmpty(), gameId.orEmpty())
    }
}
