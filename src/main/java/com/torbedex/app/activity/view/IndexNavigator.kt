/*
 * Callbacks the view model uses to report web errors, game start and logout.
 */
package com.torbedex.app.activity.view

import com.torbedex.app.model.GameOptionData

interface IndexNavigator  {
    fun onWebError(code: Int)
    fun onGameStarted(gameData: GameOptionData)
    fun onGameLogout()
}
