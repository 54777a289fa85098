/*
 * Carries a token and username, exposing errorBean to satisfy the Error interface.
 */
package com.torbedex.app.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("token")
    val token: String,
    var username: String,
    override val errorBean: ErrorBean
) : Error {

}
