/*
 * Adds data binding and a ViewModel to BasicDialogFragment: onCreateView inflates the binding, and
 * onViewCreated gets the ViewModel, binds it and calls initDataObserver. Nothing in this class
 * observes loadState or calls the show hooks.
 */
package com.torbedex.app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import com.torbedex.app.common.utils.CommonUtil

abstract class BasicViewBindingDialogFragment<VM : BaseViewModel<*>, T : ViewDataBinding> :
    BasicDialogFragment() {

    lateinit var mViewModel: VM
    lateinit var mViewDataBinding: T

    /**
     * Enclosing dialog set explicitly; getMDialog falls back to the parent fragment when it is
     * null.
     */
    private var mDialog: BasicDialogFragment? = null

    abstract fun getBindingVariable(): Int

    open fun showLoading() {}
    fun showSuccess() {}
    open fun showTip(msg: String) {}
    open fun showEmpty() {}
    abstract fun initDataObserver()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When inflation fails, null is returned and the fragment framework skips onViewCreated,
        // so the unassigned binding is never read there.
        return try {
            mViewDataBinding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
            mViewDataBinding.root
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ViewModel class comes from CommonUtil's type resolution. Binding runs only once both
        // the binding and the ViewModel exist, and initDataObserver runs last.
        mViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(BaseApplication.instance)
        )[CommonUtil.resolveTypeArgumentClass(this)]
        mViewDataBinding.setVariable(getBindingVariable(), mViewModel)
        mViewDataBinding.lifecycleOwner = this
        mViewDataBinding.executePendingBindings()
        initDataObserver()
    }

    fun getMDialog(): BasicDialogFragment? {
        // The dialog set through setMDialog, else the parent: null when not nested; a parent of any
        // other type throws ClassCastException.
        return mDialog ?: parentFragment as BasicDialogFragment?
    }

    fun setMDialog(mDialog: BasicDialogFragment?) {
        this.mDialog = mDialog
    }

}
