/*
 * Adds an optional navigator callback held through a weak reference, so the ViewModel does not
 * keep it alive.
 */
package com.torbedex.app.base

import android.app.Application
import com.torbedex.app.network.repository.BaseRepository
import java.lang.ref.WeakReference

/**
 * @function：自定义回调  配合 setNavigator
 */
abstract class BaseViewModelNavigator<T : BaseRepository, N>(application: Application) :
    BaseViewModel<T>(application) {
    private var mNavigator: WeakReference<N>? = null

    /**
     * Null before setNavigator is called or after the navigator has been garbage-collected.
     */
    open fun getNavigator(): N? {
        return mNavigator?.get()
    }

    open fun setNavigator(navigator: N) {
        mNavigator = WeakReference(navigator)
    }

}
