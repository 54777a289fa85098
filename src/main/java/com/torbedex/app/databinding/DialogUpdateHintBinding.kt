/*
 * Fills the update hint dialog from a CommonViewModel. Three observable texts are registered in
 * slots 0 to 2 and copied into the views on every bind, and the two buttons forward their clicks
 * to the view model.
 */
package com.torbedex.app.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.sok.app.R
import com.torbedex.app.activity.viewmodel.CommonViewModel

/**
 * Written by hand in place of the generated binding of dialog_update_hint. Variable 1 is the
 * CommonViewModel: its observable texts fill the dialog and its buttons call openLink and
 * goBrowser.
 */
class DialogUpdateHintBinding(component: DataBindingComponent?, root: View) :
    ViewModelBinding<CommonViewModel>(component, root, 3) {

    private val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    private val tvContent: TextView = root.findViewById(R.id.tvContent)
    private val tvCurrentVersion: TextView = root.findViewById(R.id.tvCurrentVersion)
    private val btnUpdate: View = root.findViewById(R.id.btnUpdate)
    private val btnWebsite: View = root.findViewById(R.id.btnWebsite)

    override fun bind(viewModel: CommonViewModel?) {
        // These are Observable fields, not LiveData; registering null clears the slot.
        updateRegistration(0, viewModel?.title)
        updateRegistration(1, viewModel?.content)
        updateRegistration(2, viewModel?.currentVersion)
        tvTitle.text = viewModel?.title?.get()
        tvContent.text = viewModel?.content?.get()
        tvCurrentVersion.text = viewModel?.currentVersion?.get()
        // The listeners are set again on each rebind and capture that bind's view model; when none
        // is bound, clicks do nothing.
        btnUpdate.setOnClickListener { viewModel?.openLink() }
        btnWebsite.setOnClickListener { viewModel?.goBrowser() }
    }
}
