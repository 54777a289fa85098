/*
 * Immutable record of width, height, a URL and a silhouette flag.
 */
package com.torbedex.app.model

data class Data(
    val height: Int,
    val is_silhouette: Boolean,
    val url: String,
    val width: Int
)
