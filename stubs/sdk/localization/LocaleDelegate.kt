// Stand-in for the not-served localization library's LocaleDelegate: keeps an activity on the app's current locale.
package localization

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

class LocaleDelegate(private val activity: Activity) {

    private val listeners = mutableListOf<LocaleChangeListener>()
    private var createdLocale: Locale? = null

    fun addOnLocaleChangedListener(listener: LocaleChangeListener) {
        listeners.add(listener)
    }

    fun onCreate() {
        createdLocale = Locale.getDefault()
    }

    /**
     * When the app's locale changed since the activity was created, the listeners are told before
     * and after, and the activity is recreated on the new locale.
     */
    fun onResume(context: Context) {
        val current = Locale.getDefault()
        if (createdLocale != null && createdLocale != current) {
            listeners.forEach { it.onBeforeLocaleChanged() }
            createdLocale = current
            activity.recreate()
            listeners.forEach { it.onAfterLocaleChanged() }
        }
    }

    fun createOverrideConfiguration(context: Context): Configuration {
        return Configuration(context.resources.configuration).apply { setLocale(Locale.getDefault()) }
    }

    fun wrapApplicationContext(applicationContext: Context): Context = applicationContext

    fun wrapResources(resources: Resources): Resources = resources
}
