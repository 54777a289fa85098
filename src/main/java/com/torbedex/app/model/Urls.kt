package com.torbedex.app.model

/**
 * The urls block of the site config; any of them may be missing.
 */
data class Urls(
    val app: String?,
    val pwa: String?,
    val appWebview: String?,
    val official: String?
)
