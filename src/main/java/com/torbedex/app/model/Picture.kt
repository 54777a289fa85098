/*
 * Wraps exactly one Data value and adds no other state.
 */
package com.torbedex.app.model

data class Picture(
    val data: Data
) {

}
