/*
 * Room entity for one cached file, keyed by url. Its lifetime fields (maxAgeSeconds, expires,
 * createTime, lastAccessTime) are nullable.
 */
package com.torbedex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.torbedex.app.constants.GameProvider

@Entity(tableName = FileModel.TABLE_NAME)
class FileModel {
    @PrimaryKey
    var url: String = ""
    var filePath: String =""
    var site:String=""
    var gameId:String=""
    var maxAgeSeconds:Int? = null
    var expires:String?= null
    var createTime:Long? = null
    var lastAccessTime:Long?=null
    /**
     * Stored as the provider's id text through GameProviderConverter.
     */
    var provider: GameProvider?=null
    companion object {
        const val TABLE_NAME = "file_model"
    }
}
