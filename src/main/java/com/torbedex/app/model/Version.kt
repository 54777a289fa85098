/*
 * Immutable pair of version strings, one per mobile platform.
 */
package com.torbedex.app.model

data class Version(
        val android: String,
        val ios: String
) {
}
