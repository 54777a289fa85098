/*
 * Shows an app update prompt built from an optional ConfigBean. onViewCreated makes this dialog
 * the view model's navigator, then fills the view model's observable fields with the download URL,
 * title, text with the new version and the current version. openUrl and goBrowser are the
 * CommonNavigator callbacks, which open the stored APK URL or the config's official link through
 * an ACTION_VIEW intent. Without data no field is filled.
 */
package com.torbedex.app.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.torbedex.app.activity.viewmodel.CommonViewModel
import com.torbedex.app.base.BasicViewBindingDialogFragment
import com.torbedex.app.base.Size
import com.torbedex.app.databinding.DialogUpdateHintBinding
import com.torbedex.app.model.ConfigBean
import com.torbedex.app.tool.AppTool
import com.sok.app.R

class CommonDialog(private val data: ConfigBean? = null) :
    BasicViewBindingDialogFragment<CommonViewModel, DialogUpdateHintBinding>(), CommonNavigator {

    override fun getLayoutId(): Int = R.layout.dialog_update_hint

    override fun getBindingVariable(): Int = 1

    override fun getSize(): Size =
        Size.small

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mViewModel.setNavigator(this)
        data?.let {
            // The download URL is looked up by this app's own package name, so the result depends
            // on which package is running.
            mViewModel.apkUpdateUrl.set(it.getApkUrlFromPackage(requireActivity().packageName))
            mViewModel.title.set(getString(R.string.xupdate_lab_update))
            mViewModel.content.set(
                String.format(
                    getString(R.string.xupdate_lab_ready_update), it.version.android
                )
            )
            mViewModel.currentVersion.set(
                String.format(
                    getString(R.string.current_version), AppTool.getVersionOrNull()
                )
            )
        }
        initDataObserver()
    }

    /**
     * Empty: nothing is observed, and the fields are set only once in onViewCreated.
     */
    override fun initDataObserver() {
    }

    override fun openUrl() {
        // Nothing happens when no URL was stored, as when the dialog was built without data.
        mViewModel.apkUpdateUrl.get()?.let {
            val uri = Uri.parse(it)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    override fun goBrowser() {
        // Each step is nullable, so a missing config, urls entry or official link makes the tap do
        // nothing.
        data?.urls?.official?.let {
            val uri = Uri.parse(it)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }
}
