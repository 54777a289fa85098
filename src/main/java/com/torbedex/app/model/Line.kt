/*
 * Immutable holder of a channel's ID, secret, redirect URLs and scopes.
 */
package com.torbedex.app.model

data class Line(
    val botPrompt: String,
    val callbackURL: String,
    val channelID: String,
    val channelSecret: String,
    val redirectURI: String,
    val scope: List<String>
) {
}
