/*
 * Holds one game option; setIDData splits the pipe-separated id into provider, mapping, game type
 * and game IDs, and getGameID calls it whenever gameId is still empty.
 */
package com.torbedex.app.model

import timber.log.Timber

data class GameOptionData(
    val demo: Int,
    val id: String,
    val limited_bonus: Int,
    val name: GameName? = null,
    val portrait: Int,
    var providerId: String?,
    var gameId: String?,
    var gameTypeId: String?,
    var mappingId: String?,
    var lang: String?,
    var returnUrl: String?,
    val updateTime: Long,
    var gameCode: String? = ""
) {
    /**格式：PROVIDERID｜MAPPINGID｜GAMETYPEID｜GAMEID
     * **/
    fun setIDData() {
        // Missing segments become empty strings, so "p|m" gives providerId "p", mappingId "m", and
        // empty gameTypeId and gameId.
        id.split('|').apply {
            if (this != null) {
                providerId = getOrNull(0) ?: ""
                mappingId = getOrNull(1) ?: ""
                gameTypeId = getOrNull(2) ?: ""
                gameId = getOrNull(3) ?: ""
            } else {
                Timber.tag("Crash").d("❌GameOptionData:error")
            }
        }
    }

    /** 取得遊戲ID **/
    fun getGameID(): String? {
        // If id has fewer than four segments, gameId stays empty and every call parses id again.
        return if (gameId.isNullOrEmpty()) {
            setIDData()
            gameId
        } else {
            gameId
        }
    }
    /**
     * A null providerId or name is printed as "null".
     */
    fun getProviderAndGameName(): String {
        return "${providerId}_${name?.enUS}"
    }
}
