/*
 * Sizes and shows dialogs: each subclass names a layout and a Size, and every onStart makes the
 * window full screen, transparent and dimmed, then sets its width and height from that Size. The
 * dimensions come from dimension resources, the display size or MATCH_PARENT. show skips the
 * dialog while the registered index activity reports a game in progress, and it logs any failure
 * rather than throwing it. Each system UI visibility change re-applies full-screen mode.
 */
package com.torbedex.app.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.common.onClick
import com.sok.app.R
import timber.log.Timber

abstract class BasicDialogFragment : DialogFragment() {

    /**
     * Dimension resource ids, not pixels; initParams converts them with getDimensionPixelSize on
     * the dialog's context.
     */
    private val smallDialogW = R.dimen.dp_350
    private val smallDialogH = R.dimen.dp_270
    private val mediumDialogW = R.dimen.dp_400
    private val mediumDialogH = R.dimen.dp_300

    private val fcMediumDialogW = R.dimen.dp_400
    private val fcMediumDialogH = R.dimen.dp_300

    private val ssmallDialogW = R.dimen.dp_250
    private val ssmallDialogH = R.dimen.dp_145
    /**
     * Private and assigned only here, so initParams, when it reaches its last line, sets
     * isCancelable to false.
     */
    private var mOutCancel = false
    var mFragmentView: BaseFragment? = null
    var TAG = this::class.java.simpleName

    /**
     * Last computed window size, in pixels or as MATCH_PARENT; both stay 0 until initParams
     * handles a size other than none.
     */
    private var mWidth = 0
    private var mHeight = 0
    /**
     * Dim applied behind the dialog window, from 0 (none) to 1 (fully dark).
     */
    private val mDimAmount = 0.85f

    /**
     * Set in onAttach only when the host has that type; otherwise stays null.
     */
    var mActivity: IndexActivity? = null
    var mBaseActivity: BaseActivity? = null

    abstract fun getSize(): Size

    abstract fun getLayoutId(): Int
    private fun setupView(view: View) {

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate, before the dialog is created, so the title-less style and the
        // BaseAlertDialog theme take effect.
        setStyle(STYLE_NO_TITLE, R.style.BaseAlertDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with no parent, so the root's layout params are not built for a container; on
        // failure the trace is printed and null is returned.
        return try {
            inflater.inflate(getLayoutId(), null)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }


    /**
     * 控制pop大小
     */
    fun initParams() {

        // Throws if called before the dialog exists; onStart calls it after the dialog has been
        // created.
        val dialog = dialog!!
        val window = dialog.window
        if (window != null) {
            fullScreen(dialog)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val windowParams = window.attributes
            windowParams.dimAmount = mDimAmount
            // Size.none returns here, before window.attributes is reassigned, before setLayout and
            // before isCancelable is set.
            if (getSize() == Size.none) return
            when (getSize()) {
                Size.small -> {
                    mWidth = dialog.context.resources.getDimensionPixelSize(smallDialogW)
                    mHeight = dialog.context.resources.getDimensionPixelSize(smallDialogH)
                }
                Size.medium -> {
                    mWidth = dialog.context.resources.getDimensionPixelSize(mediumDialogW)
                    mHeight = dialog.context.resources.getDimensionPixelSize(mediumDialogH)
                }
                Size.large -> {
                    val dm = dialog.context.resources.displayMetrics

                    val width = dm.widthPixels

                    val height = dm.heightPixels

                    // Uses the longer side for the width and the shorter side for the height, so
                    // the result is landscape either way. For example, a 1080×2400 portrait
                    // display gives 2112 wide (2400 × 0.88) and 1080 high, and a landscape display
                    // gives the same numbers.
                    if (width < height) {
                        mWidth = (height * 0.88).toInt()
                        mHeight = width
                    } else {
                        mWidth = (width * 0.88).toInt()
                        mHeight = height
                    }
                }
                Size.full -> {
                    mWidth = ViewGroup.LayoutParams.MATCH_PARENT
                    mHeight = ViewGroup.LayoutParams.MATCH_PARENT
                }
                Size.ssmall -> {
                    mWidth = dialog.context.resources.getDimensionPixelSize(ssmallDialogW)
                    mHeight = dialog.context.resources.getDimensionPixelSize(ssmallDialogH)
                }

                Size.fcMedium -> {
                    mWidth = dialog.context.resources.getDimensionPixelSize(fcMediumDialogW)
                    mHeight = dialog.context.resources.getDimensionPixelSize(fcMediumDialogH)
                }
                else -> {}
            }
            // Writing the attributes back applies the dim amount; setLayout then applies the
            // chosen size.
            window.attributes = windowParams
            window.setLayout(mWidth, mHeight)
        }
        isCancelable = mOutCancel
    }


    /**
     * Runs on every start, including a return from the background, so the size and full-screen
     * mode are re-applied each time.
     */
    override fun onStart() {
        super.onStart()
        initParams()
    }


    /**
     * Allows dismissal after the host state is saved, where a plain dismiss would throw.
     */
    fun dismissDialog() {
        this.dismissAllowingStateLoss()
    }

    /**
     * 隐藏状态栏和导航栏，使弹窗全屏显示
     */
    private fun fullScreen(view: Dialog) {
        // From API 30, setDecorFitsSystemWindows(false) lets content draw behind the system bars.
        // Older versions combine legacy flags that hide the status and navigation bars, using
        // sticky immersive mode so the bars hide again after a swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.window?.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
            flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE
            flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            @Suppress("DEPRECATION")
            view.window?.decorView?.systemUiVisibility = flags
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView(view)
    }

    /**
     * Adds a 50dp close button aligned to the parent's right and top that dismisses the dialog.
     * The rules, size and click listener are applied only when parentLayout gives RelativeLayout
     * params; otherwise the button keeps its default params and has no listener.
     */
    open fun addCloseButton(parentLayout: ViewGroup) {
        val mClose = Button(context)
        mClose.setBackgroundResource(R.drawable.pop_btn_close_normal)
        parentLayout.addView(mClose)
        val layoutParams = mClose.layoutParams
        val param: RelativeLayout.LayoutParams? =
            if (layoutParams is RelativeLayout.LayoutParams) layoutParams else null
        param?.apply {
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP)
            addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_TOP)
            height = mClose.context.resources.getDimensionPixelSize(R.dimen.dp_50)
            width = mClose.context.resources.getDimensionPixelSize(R.dimen.dp_50)
            mClose.layoutParams = this
            mClose.onClick { dismiss() }
        }
    }

    /**
     * With an index activity registered, the dialog is shown under that activity's TAG and only
     * when no game is playing; otherwise it is shown under this class's TAG. FLAG_NOT_FOCUSABLE
     * keeps the window from taking input focus.
     */
    open fun show(fragmentManager: FragmentManager) {
        val indexActivity = BaseApplication.instance.mIndexActivity
        if (indexActivity != null) {
            if (!indexActivity.mIsPlayingGame) {
                try {
                    super.show(fragmentManager, indexActivity.TAG)
                    dialog?.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    )
                } catch (e: Exception) {
                    Timber.tag("Base").d("\uD83D\uDC94show ${e.message}")
                }
            }
        } else {
            try {
                super.show(fragmentManager, this.TAG)
                dialog?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                )
            } catch (e: Exception) {
                Timber.tag("Base").d("\uD83D\uDC94show ${e.message}")
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IndexActivity) {
            mActivity = context
        }
        if (context is BaseActivity) {
            mBaseActivity = context
        }
    }

    /**
     * True when BaseApplication.lifeValue is 0.
     */
    open fun isBackground() = BaseApplication.lifeValue == 0
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Restores full-screen mode whenever the system UI visibility changes, for example after a
        // bar is revealed.
        dialog?.window?.decorView?.setOnSystemUiVisibilityChangeListener {
            dialog?.apply {
                fullScreen(this)
            }
        }
    }

}
