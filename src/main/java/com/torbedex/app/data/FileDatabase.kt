/*
 * Room database holding the FileModel table, with GameProvider columns stored through
 * GameProviderConverter. The companion SingletonHolder builds file.db from the application
 * context.
 */
package com.torbedex.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.torbedex.app.helper.SingletonHolder

@Database(entities = [FileModel::class], version = 1)
@TypeConverters(GameProviderConverter::class)

abstract class FileDatabase : RoomDatabase() {

    abstract fun getFileDao(): FileDao

    companion object: SingletonHolder<FileDatabase, Context>({
        /**
         * Write-ahead logging lets reads run while a write is in progress.
         */
        Room.databaseBuilder(
            it.applicationContext,
            FileDatabase::class.java,
            "file.db"
        ).setJournalMode(JournalMode.WRITE_AHEAD_LOGGING).build()
    })
}
