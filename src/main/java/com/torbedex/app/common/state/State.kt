/*
 * Immutable snapshot pairing a StateType with an optional message and error.
 */
package com.torbedex.app.common.state

import com.torbedex.app.model.ErrorBean

data class State(
    val type: StateType,
    val message: String = "",
    val error: ErrorBean? = null
)
