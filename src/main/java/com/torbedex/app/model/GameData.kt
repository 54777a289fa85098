/*
 * Models one entry in a game listing, which can be a header, a virtual entry or an actual game,
 * and implements GameObj for the shared status and tag flags. The two secondary constructors build
 * blank entries from a few keys. getDefaultName picks a display name for the app locale from
 * detail first, then from its own name. The other helpers turn stored status, g and Int flags into
 * Boolean or default answers.
 */
package com.torbedex.app.model

import com.torbedex.app.common.utils.LocaleUtil

data class GameData(
    var mode: String = "",

    var category: String = "",

    var parentCategory: String,

    var id: String = "",

    val image: String,

    val name: GameName? = null,

    var virtual: Int,

    var header: Int,

    var detail: GameOptionData? = null,

    // impl GameObj
    override var g: String = "",

    override var status: String = "1",

    override var isBig: Boolean = false,

    override var isFavorite: Boolean = false,

    override var isHotTag: Boolean = false,

    override var isNewTag: Boolean = false,

    override var hotNo: Int

) : GameObj {

    /**
     * Every primary argument is blank, zero, false or null, so status is "" rather than its
     * default "1", which gameStatus() then reports as "1".
     */
    constructor(mode: String, category: String) : this("", "", "", "", "", null, 0, 0, null, "", "", false, false, false, false, 0) {
        this.mode = mode
        this.category = category
    }

    /**
     * Same blank base as the two-argument constructor, with id and virtual also set.
     */
    constructor(mode: String, category: String, id: String, virtual: Int) : this("", "", "", "", "", null, 0, 0, null, "", "", false, false, false, false, 0) {
        this.mode = mode
        this.category = category
        this.id = id
        this.virtual = virtual
    }

    /**
     * A null or empty status, as the secondary constructors leave it, reads as "1".
     */
    fun gameStatus(): String {
        if (status.isNullOrEmpty()) {
            return "1"
        }
        return status
    }

    /**
     * Vietnamese and Thai tags fall back to enUS, and other tags use enUS. Once detail has a name,
     * that result is returned even if null, so this.name is not tried.
     */
    fun getDefaultName(): String? {
        detail?.name?.let { name ->
            return when (LocaleUtil.getAppLocaleTag()) {
                "vi_VN" -> name.viVN ?: name.enUS
                "th_TH" -> name.thTH ?: name.enUS
                else -> name.enUS
            }
        }
        this.name?.let {
            return when (LocaleUtil.getAppLocaleTag()) {
                "vi_VN" -> it.viVN ?: it.enUS
                "th_TH" -> it.thTH ?: it.enUS
                else -> it.enUS
            }
        }
        // Reached only when neither detail's name nor this.name exists.
        return ""
    }

    /**
     * Only "50" disables; an empty status counts as enabled.
     */
    fun isEnable(): Boolean {
        return status != "50"
    }

    fun isGame() = g != null && g.isNotEmpty()

    /**
     * 1 means true; any other value is false.
     */
    fun isHeader() = this.header == 1

    fun isVirtual() = this.virtual == 1
}
