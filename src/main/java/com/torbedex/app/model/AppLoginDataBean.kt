/*
 * Pairs an optional AccountBean with a provider string, both initially null.
 */
package com.torbedex.app.model

class AppLoginDataBean {
    var data: AccountBean? =null
    var provider: String? = null
    constructor()
}
