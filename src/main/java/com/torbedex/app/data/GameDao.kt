/*
 * Room DAO over game_model. Inserts replace any row with the same gameCode. Rows can be read or
 * deleted by gameCode, or listed by provider text.
 */
package com.torbedex.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GameDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertData(gameData: GameModel)

    @Query("select * from ${GameModel.TABLE_NAME}")
    fun getAllData(): List<GameModel>?

    @Query("SELECT * FROM ${GameModel.TABLE_NAME} WHERE gameCode = :gamecode")
    fun getDataByGameCode(gamecode: String?):GameModel?


    @Query("DELETE  FROM ${GameModel.TABLE_NAME} WHERE gameCode = :gamecode")
    fun deleteData(gamecode: String?):Unit


    /**
     * Matches the stored provider string, which the option-based GameModel constructors take from
     * the first '|' segment of the id.
     */
    @Query("SELECT * FROM ${GameModel.TABLE_NAME} WHERE provider = :provider")
    fun getDataByProvider(provider: String?):List<GameModel>?
}
