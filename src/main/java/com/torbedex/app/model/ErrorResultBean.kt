package com.torbedex.app.model

import com.torbedex.app.common.state.ErrorMapCode

data class ErrorResultBean(
    var error: ErrorBean
) {
    fun isBackLogin(): Boolean {
        // A code that matches no ErrorMapCode entry maps to ERR_UNKNOW, which gives false.
        val errorId = ErrorMapCode.fromName(error.code)
        return errorId.errorCode == 1
    }
}
