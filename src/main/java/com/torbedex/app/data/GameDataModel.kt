/*
 * Room entity of text payloads and SHA strings. gameKey defaults to KEY_NAME, so inserts left on
 * the default key replace a single row.
 */
package com.torbedex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = GameDataModel.TABLE_NAME)
class GameDataModel {
    @PrimaryKey
    var gameKey:String = GameDataModel.KEY_NAME

    var statusSHA:String = ""
    var categorySHA:String = ""
    var statusData:String = ""
    var optionData:String = ""


    companion object{
      const val TABLE_NAME = "gameData_model"
      const val KEY_NAME = "gameData_key"
    }
}
