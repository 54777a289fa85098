package com.torbedex.app.databinding

import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.sok.app.R
import com.torbedex.app.activity.viewmodel.IndexViewModel

/**
 * Written by hand in place of the generated binding of activity_index (and of
 * activity_splash_screen, which holds only the logo and the version). Variable 1 is the
 * IndexViewModel; its LiveData are observed with the binding's lifecycle owner.
 */
class ActivityIndexBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 5) {

    val webViewBox: RelativeLayout
        get() = root.findViewById(R.id.webViewBox)
    private val loadingView: View? = root.findViewById(R.id.loadingView)
    private val ivLogo: View? = root.findViewById(R.id.ivLogo)
    private val progressBar: ProgressBar? = root.findViewById(R.id.progressBar)
    private val tvCurrentFile: TextView? = root.findViewById(R.id.tvCurrentFile)
    private val tvVersion: TextView? = root.findViewById(R.id.tvVersion)
    private var viewModel: IndexViewModel? = null
    private var dirty = true

    init {
        setRootTag(root)
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 1) return false
        viewModel = value as IndexViewModel?
        invalidateAll()
        return true
    }

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings() = dirty

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        dirty = true
        return true
    }

    override fun executeBindings() {
        dirty = false
        val vm = viewModel
        updateLiveDataRegistration(0, vm?.isLoading)
        updateLiveDataRegistration(1, vm?.progress)
        updateLiveDataRegistration(2, vm?.currentFile)
        updateLiveDataRegistration(3, vm?.mVersion)
        updateLiveDataRegistration(4, vm?.showLogo)
        loadingView?.visibility = if (vm?.isLoading?.value == false) View.GONE else View.VISIBLE
        progressBar?.progress = vm?.progress?.value ?: 0
        tvCurrentFile?.text = vm?.currentFile?.value
        tvVersion?.text = vm?.mVersion?.value
        ivLogo?.visibility = if (vm?.showLogo?.value == false) View.GONE else View.VISIBLE
    }
}
