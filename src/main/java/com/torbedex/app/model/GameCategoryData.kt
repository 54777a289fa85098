/*
 * Immutable group pairing an id, name and flag with its GameData list.
 */
package com.torbedex.app.model

data class GameCategoryData(
    val id: String,
    val list: List<GameData>,
    val name: String,
    val virtual: Int
)
