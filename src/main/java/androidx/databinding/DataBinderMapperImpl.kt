/*
 * Routes DataBindingUtil's requests to bindings by layout id: a single root view of one of the
 * three known layouts gets its binding, and any other layout gets null.
 */
package androidx.databinding

import android.view.View
import com.sok.app.R
import com.torbedex.app.databinding.ActivityIndexBinding
import com.torbedex.app.databinding.DialogUpdateHintBinding

/**
 * Written by hand in place of the generated mapper that DataBindingUtil loads: maps each
 * data-bound layout to its binding. The splash screen binds the index screen's view model, so
 * both activity layouts share ActivityIndexBinding.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? {
        return when (layoutId) {
            R.layout.activity_index, R.layout.activity_splash_screen -> ActivityIndexBinding(component, view)
            R.layout.dialog_update_hint -> DialogUpdateHintBinding(component, view)
            else -> null
        }
    }

    /**
     * Layouts whose binding would span several root views are never bound here.
     */
    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    /**
     * Id 1 is the only variable, and it is the one ViewModelBinding.setVariable accepts.
     */
    override fun convertBrIdToString(localId: Int): String? = if (localId == 1) "viewModel" else null
}
