package com.torbedex.app.model

import com.torbedex.app.common.state.ErrorMapCode

data class ErrorResultBean(
    var error: ErrorBean
) {
    fun isBackLogin(): Boolean {
        // Returns false when the code matches no ErrorMapCode entry and the lookup gives null.
        val errorId = ErrorMapCode.Companion.fromName(error.code)
        return errorId?.errorCode == 1
    }
}
