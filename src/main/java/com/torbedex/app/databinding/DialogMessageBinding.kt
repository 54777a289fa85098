/*
 * Exposes the message dialog's six views for direct use. There is no data to bind, so every
 * binding hook does nothing and nothing is ever pending.
 */
package com.torbedex.app.databinding

import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.sok.app.R

/**
 * Written by hand in place of the generated binding of dialog_message: its views, with no
 * variables.
 */
class DialogMessageBinding private constructor(root: View) : ViewDataBinding(null, root, 0) {

    val rlDialog: RelativeLayout = root.findViewById(R.id.rlDialog)
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val tvMessage: TextView = root.findViewById(R.id.tvMessage)
    val tvExtend: TextView = root.findViewById(R.id.tvExtend)
    val btnConfirm: Button = root.findViewById(R.id.btnConfirm)
    val btnWebsite: Button = root.findViewById(R.id.btnWebsite)

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun invalidateAll() {}

    override fun hasPendingBindings() = false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun executeBindings() {}

    companion object {
        /**
         * This is the only way to build one, since the constructor is private; the view goes to
         * the base class with no component and no observed fields.
         */
        @JvmStatic
        fun bind(view: View) = DialogMessageBinding(view)
    }
}
