/*
 * Callback contract through which both sign-in helpers report their outcome.
 */
package com.torbedex.app.signIn

import com.torbedex.app.model.LoginResultBean

interface SignInResponse {
    fun onSignInFail()

    fun onSignInSuccess(loginBean: LoginResultBean?)
}
