/*
 * Kinds of state that a State value can report.
 */
package com.torbedex.app.common.state

enum class StateType {
    SUCCESS,
    ERROR,
    LOGOUT,
    EMPTY,
    NETWORK_ERROR,
    LOADING,
    TIP,
    TOKEN_VALID,
    TOKEN_INVALID
}
