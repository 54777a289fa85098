/*
 * Two named kinds, plain lowercase constants carrying no data.
 */
package com.torbedex.app.utils

enum class PerformanceType{
    open_app, game_loading
}
