/*
 * Holds a portrait value with optional provider and game ids.
 */
package com.torbedex.app.model

/**
 * Both ids are nullable and mutable.
 */
data class GameOption(val portrait: Int, var providerId: String?, var gameId: String?)
