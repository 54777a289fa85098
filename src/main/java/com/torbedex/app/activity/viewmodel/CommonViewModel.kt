/*
 * Data-binding view model for an update or notice screen: the lazily created observable fields
 * hold the download URL, title, content and current version for the layout to show. goBrowser and
 * openLink only forward to the navigator, and because getNavigator() is called with ?., they do
 * nothing when no navigator is attached.
 */
package com.torbedex.app.activity.viewmodel

import android.app.Application
import androidx.databinding.ObservableField
import com.torbedex.app.activity.CommonNavigator
import com.torbedex.app.base.BaseViewModelNavigator
import com.torbedex.app.network.repository.AccountRepository

class CommonViewModel(application: Application) : BaseViewModelNavigator<AccountRepository, CommonNavigator>(application) {

    val apkUpdateUrl: ObservableField<String> by lazy {
        ObservableField()
    }
    val title: ObservableField<String> by lazy {
        ObservableField()
    }
    val content: ObservableField<String> by lazy {
        ObservableField()
    }
    val currentVersion: ObservableField<String> by lazy {
        ObservableField()
    }

    fun goBrowser() {
        getNavigator()?.goBrowser()
    }

    fun openLink() {
        getNavigator()?.openUrl()
    }

}
