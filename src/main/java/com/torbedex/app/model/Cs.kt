/*
 * Immutable pair of required strings named lineat and enable.
 */
package com.torbedex.app.model

data class Cs(
    val lineat: String,
    val enable: String
)
