/*
 * Keeps a process-wide stack of live activities so they can all be finished together. Activities
 * enter through addActivity and leave through removeActivity. exitApp finishes every activity
 * still held, empties the stack, then ends the process.
 */
package com.torbedex.app.common.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import java.util.Stack
import kotlin.system.exitProcess

internal class AppManager {

    private val activities = Stack<Activity>()

    private fun finishAllActivities() {
        for (activity in activities) {
            activity.finish()
        }
        activities.clear()
    }

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun exitApp(context: Context) {
        finishAllActivities()
        val activityManager =
            context.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager
        /**获取包名，然后杀掉应用程序的进程  */
        activityManager.killBackgroundProcesses(context.packageName)
        // exitProcess does not return, so no code after an exitApp call runs.
        exitProcess(0)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    companion object {
        /**
         * The default lazy mode is synchronized, so concurrent first calls share one instance.
         */
        private val lazyInstance: Lazy<AppManager> = lazy { AppManager() }

        fun getInstance(): AppManager {
            return lazyInstance.value
        }
    }
}
