/*
 * Status and tag flags shared by game entries, which GameData implements.
 */
package com.torbedex.app.model

interface GameObj {

    var g: String

    var status: String

    var isBig: Boolean

    var isFavorite: Boolean

    var isHotTag: Boolean

    var isNewTag: Boolean

    var hotNo: Int

}
