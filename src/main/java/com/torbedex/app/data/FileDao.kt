/*
 * Room DAO for cached file records keyed by url. Insert with REPLACE acts as an upsert. Update and
 * delete return the number of rows affected. getExpiredData picks rows last accessed before a
 * given cutoff.
 */
package com.torbedex.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface FileDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertData(item: FileModel)


    @Update()
    fun update(item: FileModel): Int


    @Delete()
    fun deleteItem(item: FileModel): Int

    @Query("SELECT * FROM ${FileModel.TABLE_NAME} WHERE url IS NOT NULL")
    fun getAllData(): List<FileModel>?

   @Query("SELECT * FROM ${FileModel.TABLE_NAME} WHERE url = :url")
   fun getDataByUrl(url: String?):FileModel?


   @Query("DELETE FROM ${FileModel.TABLE_NAME}")
   fun deleteData():Unit



   /**
    * Rows with a null lastAccessTime are never returned, because comparing NULL with a number is
    * not true in SQL.
    */
   @Query("SELECT * FROM ${FileModel.TABLE_NAME} WHERE lastAccessTime < :expired")
   fun getExpiredData(expired: Long):List<FileModel>?
}
