/*
 * Keeps one view model and a dirty flag. setVariable stores the model and asks for a rebind, any
 * observed field change marks the binding dirty, and executeBindings clears the flag and calls the
 * subclass's bind.
 */
package com.torbedex.app.databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding

/**
 * What the hand-written bindings share, as generated ones would: variable 1 holds the view model,
 * and a change of any field they observe rebinds the views.
 */
abstract class ViewModelBinding<VM>(component: DataBindingComponent?, root: View, localFieldCount: Int) :
    ViewDataBinding(component, root, localFieldCount) {

    private var viewModel: VM? = null
    /**
     * Starts true, so the first pending binding runs bind with null even before a view model is
     * set.
     */
    private var dirty = true

    init {
        setRootTag(root)
    }

    /** Observes the view model's fields and shows their values. */
    abstract fun bind(viewModel: VM?)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 1) return false
        @Suppress("UNCHECKED_CAST")
        viewModel = value as VM?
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
        // Returning true makes the runtime schedule a rebind for every field change.
        return true
    }

    override fun executeBindings() {
        dirty = false
        bind(viewModel)
    }
}
