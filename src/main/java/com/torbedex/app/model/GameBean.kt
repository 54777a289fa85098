/*
 * Mutable game record where every field has a default, and the integer flags count as true only
 * when exactly 1.
 */
package com.torbedex.app.model

data class GameBean(
    var id: String? = null,
    var provider: String? = null,
    var game_type: String? = null,
    var system_enable: Int = 0,
    var image: ImageBean? = null,
    var demo: Int = 0,
    var name: NameBean? = null,
    var mapping_id: String? = null,
    var portrait: Int = 0,
    var recommId: String? = null,
    var limited_bonus: Int = 0,
    var version: String? = null
) : Cloneable {

    fun isEnable(): Boolean {
        return system_enable == 1
    }

    fun isLimitedBonus(): Boolean {
        return limited_bonus == 1
    }

    /**
     * copy() is shallow, so the clone shares its image and name objects with the original.
     */
    public override fun clone(): GameBean {
        return copy()
    }
}
