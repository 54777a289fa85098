/*
 * Shows the index view model's loading state, download progress, current file, version and logo on
 * whichever layout it wraps. Each bind registers the five LiveData again in slots 0 to 4, the five
 * slots that the count passed to the base class reserves, and copies their current values into the
 * views.
 */
package com.torbedex.app.databinding

import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.sok.app.R
import com.torbedex.app.activity.viewmodel.IndexViewModel

/**
 * Written by hand in place of the generated binding of activity_index (and of
 * activity_splash_screen, which holds only the logo and the version). Variable 1 is the
 * IndexViewModel; its LiveData are observed with the binding's lifecycle owner.
 */
class ActivityIndexBinding(component: DataBindingComponent?, root: View) :
    ViewModelBinding<IndexViewModel>(component, root, 5) {

    /**
     * Looked up on each read instead of at construction, so building this binding does not depend
     * on it. The other views are nullable, and writes to absent ones are skipped.
     */
    val webViewBox: RelativeLayout
        get() = root.findViewById(R.id.webViewBox)
    private val loadingView: View? = root.findViewById(R.id.loadingView)
    private val ivLogo: View? = root.findViewById(R.id.ivLogo)
    private val progressBar: ProgressBar? = root.findViewById(R.id.progressBar)
    private val tvCurrentFile: TextView? = root.findViewById(R.id.tvCurrentFile)
    private val tvVersion: TextView? = root.findViewById(R.id.tvVersion)

    override fun bind(viewModel: IndexViewModel?) {
        updateLiveDataRegistration(0, viewModel?.isLoading)
        updateLiveDataRegistration(1, viewModel?.progress)
        updateLiveDataRegistration(2, viewModel?.currentFile)
        updateLiveDataRegistration(3, viewModel?.mVersion)
        updateLiveDataRegistration(4, viewModel?.showLogo)
        // Only an explicit false hides the view: a null view model or an unset value keeps it
        // visible.
        loadingView?.visibility = if (viewModel?.isLoading?.value == false) View.GONE else View.VISIBLE
        progressBar?.progress = viewModel?.progress?.value ?: 0
        tvCurrentFile?.text = viewModel?.currentFile?.value
        tvVersion?.text = viewModel?.mVersion?.value
        ivLogo?.visibility = if (viewModel?.showLogo?.value == false) View.GONE else View.VISIBLE
    }
}
