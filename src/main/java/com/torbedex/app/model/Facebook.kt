/*
 * Immutable holder of six required, non-null settings, two of them string lists.
 */
package com.torbedex.app.model

data class Facebook(
    val callbackURL: String,
    val clientID: String,
    val clientSecret: String,
    val profileFields: List<String>,
    val redirectURI: String,
    val scope: List<String>
)
