/*
 * Room converter storing GameProvider as its id text. Null maps to null in both directions, and
 * other ids resolve through GameProvider.fromId.
 */
package com.torbedex.app.data

import androidx.room.TypeConverter
import com.torbedex.app.constants.GameProvider

class GameProviderConverter {
    @TypeConverter
    fun fromGameProvider(provider: GameProvider?): String? {
        return provider?.id
    }

    @TypeConverter
    fun toGameProvider(id: String?): GameProvider? {
        return id?.let { GameProvider.fromId(it) }
    }
}
