/*
 * Four login modes, each pairing a constant with its lowercase mode string.
 */
package com.torbedex.app.constants

enum class LoginMode(val mode: String) {
    None("none"),
    Token("token"),
    Zalo("zalo"),
    Facebook("facebook"),
}
