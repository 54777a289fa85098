/*
 * Mutable profile holder where every field starts null except from, which is fixed to app.
 */
package com.torbedex.app.model

class AccountBean {
    var id: String?=null
    var name: String?=null
    var email: String?=null
    var picture: String? = null
    var accessToken: String? = null
    var provider: String? = null
    var fc:String? = null
    var ac:String? = null
    val from: String = "app"
}
