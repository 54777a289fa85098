/*
 * Base activity that applies a per-activity locale through LocaleDelegate and registers itself
 * with AppManager from onCreate to onDestroy. On every resume it keeps the window full-screen,
 * with the navigation bar hidden and the screen kept on. onCreate calls setContentView with
 * getLayoutId before initView and initData, so subclasses can rely on the layout being set in
 * both. A second back press within two seconds exits the app through AppManager, and a single
 * press only records its time.
 */
package com.torbedex.app.base

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.torbedex.app.common.utils.AppManager
import com.torbedex.app.tool.AppTool
import com.torbedex.app.utils.NavigationBarUtil

import annotations.IdResource

import localization.LocaleChangeListener
import localization.LocaleDelegate

abstract class BaseActivity : AppCompatActivity(), LocaleChangeListener {

    // 上次按下返回键的时间，两秒内再次按下则退出
    private var pressTime: Long = 0
    /**
     * Created at construction, so it already exists when attachBaseContext runs, which is before
     * onCreate.
     */
    private val localizationDelegate = LocaleDelegate(this)

    abstract fun getLayoutId(): Int

    override fun attachBaseContext(newBase: Context) {
        // The override configuration has to be applied before any resources are loaded, so it
        // comes before super.attachBaseContext.
        applyOverrideConfiguration(localizationDelegate.createOverrideConfiguration(newBase))
        super.attachBaseContext(newBase)
    }

    override fun getApplicationContext(): Context {
        return localizationDelegate.wrapApplicationContext(super.getApplicationContext())
    }

    override fun getResources(): Resources {
        return localizationDelegate.wrapResources(super.getResources())
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // Example: presses at t=0 and t=1500 ms exit the app, while presses at t=0 and t=2500 ms
        // only reset pressTime. super.onBackPressed is never called, so back never finishes the
        // activity on its own.
        if (currentTime - pressTime > 2000) {
            pressTime = currentTime
        } else {
            AppManager.getInstance().exitApp(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        localizationDelegate.addOnLocaleChangedListener(this)
        localizationDelegate.onCreate()
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())

        AppManager.getInstance().addActivity(this)
        initView()
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        AppManager.getInstance().removeActivity(this)
    }

    /**
     * commit is asynchronous and throws if called after state has been saved, and because of
     * disallowAddToBackStack the back key cannot undo the transaction.
     */
    protected fun addFragment(@IdResource containerViewId: Int, fragment: Fragment, fragmentTag: String) {
        supportFragmentManager
                .beginTransaction()
                .add(containerViewId, fragment, fragmentTag)
                .disallowAddToBackStack()
                .commit()
    }

    protected fun removeFragment(fragment: Fragment) {
        supportFragmentManager
                .beginTransaction()
                .remove(fragment)
                .disallowAddToBackStack()
                .commit()
    }

    open fun reLoad() {}

    override fun onBeforeLocaleChanged() {
    }

    override fun onAfterLocaleChanged() {
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so full-screen, the hidden navigation bar and keep-screen-on are
        // applied again after returning from other screens.
        localizationDelegate.onResume(this@BaseActivity)
        AppTool.setFullScreen(this, true)
        window.let {
            NavigationBarUtil.hideNavigationBar(it)
            it.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    open fun initView() {}

    /**
     * 初始化数据
     */
    open fun initData() {
    }
}
