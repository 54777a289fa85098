// Stand-in for the Zalo SDK's error model (sign-in, not rebuilt).
package com.zing.zalo.zalosdk.oauth.model

class ErrorResponse(val errorCode: Int, val errorMsg: String, val errorReason: String, val errorDescription: String)
