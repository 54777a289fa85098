/*
 * Enum of error names, each paired with an integer code.
 */
package com.torbedex.app.common.state

enum class ErrorMapCode(var errorCode: Int) {
    ERR_UNKNOW(0),
    ERR_999(0),
    ERR_A201(1),
    ERR_A204(1),
    ERR_A103(1),
    ERR_G112(0),
    ERR_G106(2),
    ERR_P113(0);

    companion object {
        /**
         * Matching is exact and case-sensitive, so "ERR_G106" gives code 2 but "err_g106" gives
         * ERR_UNKNOW.
         */
        fun fromName(type: String): ErrorMapCode {
            for (value in entries) {
                if (value.name == type) return value
            }
            return ERR_UNKNOW
        }
    }
}
