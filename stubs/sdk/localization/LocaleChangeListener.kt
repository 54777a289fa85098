// Stand-in for the not-served localization library's LocaleChangeListener.
package localization

interface LocaleChangeListener {
    fun onBeforeLocaleChanged()

    fun onAfterLocaleChanged()
}
