/*
 * Base activity that pairs a ViewModel, whose class comes from the subclass, with a data-binding
 * layout, and turns the ViewModel's loadState into UI callbacks. In initView, which
 * BaseActivity.onCreate calls, the ViewModel is created and observed first. Then the binding
 * layout replaces the content view, and initDataObserver runs last. Error states show a
 * MessageDialog and report the error, while the other states call open hooks that do nothing by
 * default. It also adjusts BaseApplication.lifeValue on start and stop and consumes the back and
 * menu keys.
 */
package com.torbedex.app.base

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.PersistableBundle
import android.text.TextUtils
import android.view.KeyEvent
import android.widget.Toast

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.torbedex.app.activity.MessageDialog
import com.torbedex.app.common.state.State
import com.torbedex.app.common.state.StateType
import com.torbedex.app.common.utils.CommonUtil
import com.torbedex.app.model.ErrorBean
import com.torbedex.app.utils.DataReportUtils

import timber.log.Timber

abstract class BaseLifeCycleActivity<VM : BaseViewModel<*>, T : ViewDataBinding> : BaseActivity() {

    val TAG: String = this.javaClass.simpleName
    var currentDialog: BasicDialogFragment? = null

    lateinit var mViewModel: VM
    lateinit var mViewDataBinding: T

    abstract fun initDataObserver()

    /**
     * Lazy, so an overriding subclass supplies its own observer before first use.
     */
    open val observer by lazy {
        Observer<State> { state ->
            when (state.type) {
                StateType.SUCCESS -> showSuccess()
                StateType.LOADING -> showLoading()
                StateType.NETWORK_ERROR, StateType.ERROR -> {
                    state.error?.let {
                        showError(it)
                        DataReportUtils.sendErrorBean(it)
                    }

                    // Runs even when state.error is null, so every error state also triggers the
                    // success hook.
                    showSuccess()
                }
                StateType.LOGOUT -> Timber.tag("ERROR").d("❌ LOGOUT")
                StateType.TIP -> showTip(state.message)
                StateType.EMPTY -> showEmpty()
                else -> {
                }
            }
        }
    }

    private fun showError(errorBean: ErrorBean) {
        // Overwrites currentDialog without dismissing an earlier dialog, so dismissDialog can
        // reach only the most recent one.
        currentDialog = MessageDialog(errorBean)
        currentDialog?.show(supportFragmentManager)
    }

    open fun showLoading() {
    }

    open fun showSuccess() {
    }

    open fun showEmpty() {

    }

    open fun showTip(msg: String) {

    }

    fun dismissDialog() {
        // A dialog that is not visible is neither dismissed nor cleared, and stays referenced.
        currentDialog?.run {
            if (isVisible) {
                currentDialog?.dismissAllowingStateLoss()
                currentDialog = null
            }
        }
    }

    open fun showErrorMsg(msg: String) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStart() {
        super.onStart()
        // One counter is shared by all these activities. Switching from A to B runs B's onStart
        // before A's onStop, so it goes 1, 2, 1 and never passes through 0.
        BaseApplication.lifeValue++
    }

    override fun onStop() {
        super.onStop()
        BaseApplication.lifeValue--
    }

    override fun initView() {
        // Uses the class returned by CommonUtil.resolveTypeArgumentClass, built by the
        // AndroidViewModelFactory with the application instance. It is observed before the binding
        // exists, so the observer must not touch mViewDataBinding.
        mViewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(BaseApplication.instance))
            .get(CommonUtil.resolveTypeArgumentClass(this))

        mViewModel.loadState.observe(this, this.observer)

        // Sets the content view a second time, replacing the view that BaseActivity.onCreate
        // inflated from the same layout id.
        mViewDataBinding = DataBindingUtil.setContentView(this, getLayoutId())

        mViewDataBinding.apply {
            // 将 ViewModel 绑定到布局变量
            setVariable(1, mViewModel)
            // The lifecycle owner lets LiveData in the layout update the views.
            // executePendingBindings applies the variable immediately rather than on the next
            // frame.
            lifecycleOwner = this@BaseLifeCycleActivity
            executePendingBindings()
        }
        initDataObserver()
    }

    fun setOrientation(type: Int) {
        Timber.tag("DEBUG").d("orientation type -> $type")
        // Example: 1 follows the user's preferred orientation, and any other value, such as 0 or
        // 2, requests landscape in either direction.
        requestedOrientation = if (type == 1) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return when (event.keyCode) {
            // Consuming the menu key at dispatch stops it before any view or onKeyDown sees it.
            KeyEvent.KEYCODE_MENU -> true
            else -> super.dispatchKeyEvent(event)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            // Back key-down is reported as handled. Every other key returns false without calling
            // super, so Activity's default key-down handling never runs.
            KeyEvent.KEYCODE_BACK -> true
            else -> false
        }
    }

    /**
     * The framework calls this persistable variant only for activities with a persistable mode.
     * The plain onSaveInstanceState keeps its inherited behaviour.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {

    }
}
