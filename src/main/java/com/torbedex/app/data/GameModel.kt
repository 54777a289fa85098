/*
 * Room entity for one game, keyed by gameCode, holding localized names, an image url and integer
 * flags. Three constructors fill it: one from explicit fields, and two from option objects whose
 * '|'-separated id is split into provider, mappingId, gameType and gameId. Each constructor first
 * sets every lateinit String it does not take from its arguments to an empty string, so no
 * property is left uninitialized.
 */
package com.torbedex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.torbedex.app.model.GameOptionBean
import com.torbedex.app.model.GameOptionData

@Entity(tableName = GameModel.TABLE_NAME)
class GameModel {
    @PrimaryKey
    lateinit var gameCode: String
    lateinit var id: String
    lateinit var gameId: String
    lateinit var provider: String
    lateinit var gameType: String
    lateinit var mappingId: String
    lateinit var gameNameEn: String
    lateinit var gameNameTH: String
    lateinit var gameNameCN: String
    lateinit var gameNameTW: String
    lateinit var imageUrl: String

    var demo:Int = 0
    var portarit:Int = 0
    var limitedBonus:Int = 0

    /**
     * The four names and imageUrl stay empty here; only identifiers and flags come from the
     * arguments.
     */
    constructor(gameCode: String, id: String, gameId: String, provider: String,
                gameType: String, mappingId: String,demo:Int,portarit:Int,limitedBonus:Int) {
        this.gameNameEn = ""
        this.gameNameTH = ""
        this.gameNameCN = ""
        this.gameNameTW = ""
        this.imageUrl = ""
        this.gameCode = gameCode
        this.id = id
        this.gameId = gameId
        this.provider = provider
        this.gameType = gameType
        this.mappingId = mappingId
        this.demo = demo
        this.portarit = portarit
        this.limitedBonus = limitedBonus
    }

    constructor(gameCode: String,option: GameOptionBean){
        this.gameNameEn = ""
        this.gameNameTH =""
        this.id =""
        this.gameId =""
        this.provider =""
        this.gameType =""
        this.mappingId =""
        this.gameNameCN =""
        this.gameNameTW =""
        this.imageUrl =""
        this.gameCode = gameCode
        this.id = option.id ?: ""
        // Example: id "p|m|t|g" gives provider p, mappingId m, gameType t and gameId g. Missing
        // segments stay empty, and a null id leaves id and all four fields empty.
        val idInfos = option.id?.split('|') ?: emptyList()
        this.provider = idInfos.getOrNull(0) ?: ""
        this.mappingId = idInfos.getOrNull(1) ?: ""
        this.gameType = idInfos.getOrNull(2) ?: ""
        this.gameId = idInfos.getOrNull(3) ?: ""
        this.demo = option.demo
        this.portarit = option.portrait
        this.limitedBonus = option.limited_bonus
        // A missing name object or locale entry leaves that name empty.
        this.gameNameCN = option.name?.zhCN ?: ""
        this.gameNameEn = option.name?.enUS ?: ""
        this.gameNameTH = option.name?.thTH ?: ""
        this.gameNameTW = option.name?.zhTW ?: ""

    }


    constructor(gameCode: String,option: GameOptionData){
        this.gameNameEn = ""
        this.gameNameTH =""
        this.id =""
        this.gameId =""
        this.provider =""
        this.gameType =""
        this.mappingId =""
        this.gameNameCN =""
        this.gameNameTW =""
        this.imageUrl =""
        this.gameCode = gameCode
        this.id = option.id
        // Here option.id is read as non-null. Any segments past the fourth are ignored.
        val idInfos = option.id.split('|')
        this.provider = idInfos.getOrNull(0) ?: ""
        this.mappingId = idInfos.getOrNull(1) ?: ""
        this.gameType = idInfos.getOrNull(2) ?: ""
        this.gameId = idInfos.getOrNull(3) ?: ""
        this.demo = option.demo
        this.portarit = option.portrait
        this.limitedBonus = option.limited_bonus
        this.gameNameCN = option.name?.zhCN ?: ""
        this.gameNameEn = option.name?.enUS ?: ""
        this.gameNameTH = option.name?.thTH ?: ""
        this.gameNameTW = option.name?.zhTW ?: ""

    }

    companion object {
        const val TABLE_NAME = "game_model"
    }
}
