/*
 * Generic envelope: a payload plus error code (default -1) and message.
 */
package com.torbedex.app.network.response

open class BaseResponse<T>(
    var data: T,
    var errorCode: Int = -1,
    var errorMsg: String = ""
)
