/*
 * Sorts WebView URLs by plain substring checks against the markers in one shared UrlContains, and
 * returns the first marker that matches, or its ELSE value. Each check method handles a different
 * WebView event: request interception, URL override, new window or HTTP error. Callers compare the
 * result against the same marker fields.
 */
package com.torbedex.app.utils

import android.webkit.WebResourceRequest
import timber.log.Timber

object UrlCheckUtils {
    val content = UrlContains()
    fun checkInterceptRequest(request: WebResourceRequest): String {
        val uri = request.url?.toString()
        if (uri != null) {
            // The first matching branch wins, so a URL containing both /game/play? and
            // cloudflare.com yields GAME_PLAY.
            return when {
                uri.contains(content.GAME_PLAY) -> content.GAME_PLAY
                uri.contains(content.GAME_LOGOUT) -> content.GAME_LOGOUT
                uri.contains(content.IN_LOBBY) -> content.IN_LOBBY
                uri.contains(content.CLOUDFLARE_1020) -> content.CLOUDFLARE_1020
                uri.contains(content.USER_LOGOUT) -> content.USER_LOGOUT
                uri.contains(content.GAME_ICON) -> content.GAME_ICON
                uri.contains(content.GAME_DEFAULT_ICON) -> content.GAME_DEFAULT_ICON
                else -> content.ELSE
            }
        }

        // A request whose URL is null is also classed as ELSE.
        return content.ELSE
    }

    fun checkOverrideUrl(request: WebResourceRequest): String {
        Timber.tag("DEBUG").d("\u2b55\ufe0fshouldOverrideUrlLoading: url = ${request.url} header = ${request.requestHeaders}")
        val uri = request.url?.toString()
        if (uri != null) {
            return when {
                // The callback is tested before the login, so a URL holding both
                // callback/facebook? and /login?provider=facebook yields FACEBOOK_CALLBACK.
                uri.contains(content.FACEBOOK_CALLBACK) -> content.FACEBOOK_CALLBACK
                uri.contains(content.FACEBOOK_LOGIN) -> content.FACEBOOK_LOGIN
                uri.contains(content.ZALO_LOGIN) -> content.ZALO_LOGIN
                else -> content.ELSE
            }
        }
        return content.ELSE
    }

    fun checkOnCreateWindow(url: String): String {
        Timber.tag("DEBUG").d("\u2b55onCreateWindow: url = $url")
        return when {
            // "mobile.facebook.com" does not contain "m.facebook.com", so it needs its own branch
            // below, and both hosts also need "share" in the URL.
            url.contains(content.M_FACEBOOK) && url.contains("share") -> {
                content.M_FACEBOOK
            }

            // Mobile Facebook share pages are handled like m.facebook.com
            url.contains(content.MOBILE_FACEBOOK) && url.contains("share") -> {
                content.M_FACEBOOK
            }

            else -> {
                content.ELSE
            }
        }
    }

    /**
     * A URL with no null check applies here, and only two markers are tested.
     */
    fun checkReceiveHttpError(request: WebResourceRequest): String {
        Timber.tag("DEBUG").d("\u2b55onReceivedHttpError: url = ${request.url} header = ${request.requestHeaders}")
        val uri = request.url?.toString()
        if (uri != null) {
            return when {
                uri.contains(content.GAME_PLAY) -> content.GAME_PLAY
                uri.contains(content.FACEBOOK_CALLBACK) -> content.FACEBOOK_CALLBACK
                else -> content.ELSE
            }
        }
        return content.ELSE
    }
}
