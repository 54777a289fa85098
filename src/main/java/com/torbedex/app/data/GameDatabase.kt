/*
 * Room database declaring the game_model and gameData_model tables and exposing a DAO for each.
 * DATABASE_NAME holds the file name.
 */
package com.torbedex.app.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [GameModel::class, GameDataModel::class], version = 1)
abstract class GameDatabase:RoomDatabase() {
    abstract fun getGameDao():GameDao

    abstract fun getGameDataDao():GameDataDao



    companion object {
        const val DATABASE_NAME = "game.db"
    }
}
