package com.torbedex.app.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.sok.app.R
import com.torbedex.app.activity.viewmodel.CommonViewModel

/**
 * Written by hand in place of the generated binding of dialog_update_hint. Variable 1 is the
 * CommonViewModel: its observable texts fill the dialog and its buttons call openLink and
 * goBrowser.
 */
class DialogUpdateHintBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 3) {

    private val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    private val tvContent: TextView = root.findViewById(R.id.tvContent)
    private val tvCurrentVersion: TextView = root.findViewById(R.id.tvCurrentVersion)
    private var viewModel: CommonViewModel? = null
    private var dirty = true

    init {
        setRootTag(root)
        root.findViewById<View>(R.id.btnUpdate).setOnClickListener { viewModel?.openLink() }
        root.findViewById<View>(R.id.btnWebsite).setOnClickListener { viewModel?.goBrowser() }
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 1) return false
        viewModel = value as CommonViewModel?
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
        updateRegistration(0, vm?.title)
        updateRegistration(1, vm?.content)
        updateRegistration(2, vm?.currentVersion)
        tvTitle.text = vm?.title?.get()
        tvContent.text = vm?.content?.get()
        tvCurrentVersion.text = vm?.currentVersion?.get()
    }
}
