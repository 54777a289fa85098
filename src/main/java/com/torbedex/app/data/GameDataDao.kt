/*
 * Reads GameDataModel rows by gameKey and upserts them, replacing any row that has the same key.
 */
package com.torbedex.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GameDataDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertGameData(gameData: GameDataModel)

    @Query("SELECT * FROM ${GameDataModel.TABLE_NAME} WHERE gameKey = :gameKey")
    fun getGameData(gameKey:String):GameDataModel?
}
