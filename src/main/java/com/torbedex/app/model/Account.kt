/*
 * Immutable login credentials record; the token defaults to null when it is not supplied.
 */
package com.torbedex.app.model

data class Account(
    val countryCode: String,
    val password: String,
    val phone: String,
    val email: String,
    val provider: String,
    val token :String?=null
)
