/*
 * Mutable user record; the empty constructor gives blank strings, null picture.
 */
package com.torbedex.app.model

data class UserInfoData(
    var email: String,
    var id: String,
    var name: String,
    var userID: String,
    var picture : Picture?
) {
    constructor() : this("", "", "", "", null)
}
