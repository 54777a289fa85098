/*
 * Inflates a data-binding layout and gets a ViewModel whose class CommonUtil resolves from this
 * fragment's type. It binds that ViewModel into the layout and maps its loadState changes onto the
 * showLoading, showTip and showEmpty hooks. onCreateView has to run before initView, because
 * initView writes into the binding that onCreateView assigns. Subclasses supply the binding
 * variable id and add their own observers in initDataObserver, which runs last.
 */
package com.torbedex.app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.torbedex.app.activity.WebErrorDialog
import com.torbedex.app.common.state.State
import com.torbedex.app.common.state.StateType
import com.torbedex.app.common.utils.CommonUtil
import com.torbedex.app.model.ErrorBean
import com.torbedex.app.utils.DataReportUtils
import timber.log.Timber

abstract class BaseViewBindingFragment<VM : BaseViewModel<*>, T : ViewDataBinding> :
    BaseFragment() {

    lateinit var mViewModel: VM
    lateinit var mViewDataBinding: T
    /**
     * Enclosing dialog set explicitly; when null, getMDialog falls back to the parent fragment.
     */
    private var mDialog: BasicDialogFragment? = null
    var TAG = this::class.java.simpleName

    fun getMDialog(): BasicDialogFragment? {
        // The dialog set through setMDialog, else the parent: null when there is no parent
        // fragment; a parent of any other type throws ClassCastException here.
        return mDialog ?: parentFragment as BasicDialogFragment?
    }

    fun setMDialog(mDialog: BasicDialogFragment?) {
        this.mDialog = mDialog
    }

    /**
     * Unchecked cast to whatever type the caller names; because T is erased, a wrong type fails
     * only where the result is used.
     */
    fun <T> getDialogFragment(): T? {
        return getMDialog() as T?
    }

    abstract fun getBindingVariable(): Int
    open fun showLoading() {}
    fun showSuccess() {}
    open fun showTip(msg: String) {}
    open fun showEmpty() {}
    abstract fun initDataObserver()

    /**
     * Created once per fragment on first access and shared by every observe call. Error states
     * call showSuccess to leave the loading state, then report the state's ErrorBean only when it
     * is non-null.
     */
    val observer: Observer<State> by lazy {
        return@lazy Observer { state ->
            when (state.type) {
                StateType.SUCCESS -> showSuccess()             // 请求成功
                StateType.LOADING -> showLoading()             // 正在请求
                StateType.NETWORK_ERROR, StateType.ERROR -> {
                    // 网络请求错误
                    showSuccess()
                    state.error?.let { DataReportUtils.sendErrorBean(it) }
                }
                StateType.TIP -> showTip(state.message)
                StateType.EMPTY -> showEmpty()
                else -> {
                    Timber.tag("ERROR").d("")
                }
            }
        }
    }

    /**
     * Order matters: loading is shown first, and the ViewModel must exist before it is observed
     * and set as the binding variable. Setting lifecycleOwner lets LiveData expressions in the
     * layout update, and executePendingBindings applies them at once, before the subclass
     * observers are added.
     */
    override fun initView() {
        showLoading()
        mViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(BaseApplication.instance)
        )[CommonUtil.resolveTypeArgumentClass(this)]
        mViewModel.loadState.observe(this, observer)
        mViewDataBinding.setVariable(getBindingVariable(), mViewModel)
        mViewDataBinding.lifecycleOwner = this
        mViewDataBinding.executePendingBindings()
        initDataObserver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // On inflation failure the stack trace is printed and no view is returned, leaving
        // mViewDataBinding unassigned, so a later initView would throw when it reads it.
        return try {
            mViewDataBinding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
            mViewDataBinding.root
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Does nothing when the error has no extend or no index activity is registered; the dialog
     * goes to that activity's fragment manager, not this fragment's.
     */
    fun showError(errorBean: ErrorBean) {
        errorBean.extend?.let { extend ->
            val activity = BaseApplication.instance.mIndexActivity
            activity?.apply {
                val dialog = WebErrorDialog(extend)
                dialog.show(supportFragmentManager)
            }

        }

    }

}
