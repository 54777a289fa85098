/*
 * Holds the application context in a process-wide singleton, along with screen side lengths and a
 * preferences helper. initContext must run first, because appContext reads a lateinit field and
 * throws UninitializedPropertyAccessException if read before it.
 */
package com.torbedex.app.application

import android.app.Application
import android.content.Context

import com.torbedex.app.helper.SharedPreferencesHelper
import com.torbedex.app.tool.AppTool

/**
 * 获取和缓存application的context
 *
 */
object AppCache {

    private lateinit var mContext: Context
    private var screenShortSide: Int = 0
    private var screenLongSide: Int = 0
    private var sharedPreferencesHelper: SharedPreferencesHelper? = null

    @JvmStatic
    fun setScreenShortSide(size: Int) {
        screenShortSide = size
    }

    @JvmStatic
    fun setScreenLongSide(size: Int) {
        screenLongSide = size
    }

    val appContext: Context
        get() = mContext

    /**
     * Stores the application-level context, then hands it to screen-size caching and to a new
     * preferences helper.
     */
    fun initContext(application: Application) {
        mContext = application.applicationContext
        AppTool.cacheScreenSize(mContext)
        sharedPreferencesHelper = SharedPreferencesHelper(mContext)
    }
}
