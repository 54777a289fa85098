/*
 * Mutable provider login record; only provider is required, other fields default to null.
 */
package com.torbedex.app.model

data class LoginResultBean(
    var provider: String,
    var id: String? = null,
    var email: String? = null,
    var name: String? = null,
    var picture: String? = null,
    var accessToken: String? = null,
    var from: String = "app"
) {
    /**
     * Wraps one result with provider.
     */
    data class LoginDataBean(
        var data: LoginResultBean? = null,
        var provider: String? = null
    )
}
