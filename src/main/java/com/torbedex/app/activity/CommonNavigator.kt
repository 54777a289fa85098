/*
 * Actions that CommonDialog implements and hands to its view model.
 */
package com.torbedex.app.activity

interface CommonNavigator {

    fun openUrl()

    fun goBrowser()
}
