/*
 * Pairs optional Facebook and Zalo entries; either may be null.
 */
package com.torbedex.app.model

data class LoginMethods(
    val facebook: Facebook?,
    val zalo: Zalo?
) {

}
