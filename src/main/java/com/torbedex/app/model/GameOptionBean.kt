/*
 * Every field has a default, so this can be built with no arguments.
 */
package com.torbedex.app.model

data class GameOptionBean(

    var id: String? = null,

    var name: NameBean? = null,

    var demo: Int = 0,

    var portrait: Int = 0,

    var limited_bonus: Int = 0,

    var updateTime: Long = 0,
)
