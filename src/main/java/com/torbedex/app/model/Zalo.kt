/*
 * Immutable settings: app credentials, callback and redirect addresses, scope list.
 */
package com.torbedex.app.model

data class Zalo(
        val appId: String,
        val appSecret: String,
        val callbackURL: String,
        val redirectURI: String,
    val scope: List<String>
) {
}
