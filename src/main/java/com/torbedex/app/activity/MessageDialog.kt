/*
 * Shows an ErrorBean in a simple notice dialog. onViewCreated binds the created view to
 * DialogMessageBinding, then setupView adds a close button, makes confirm dismiss the dialog, logs
 * the error and fills the title, message and optional code. The binding lives in a nullable field
 * from onViewCreated to onDestroyView. A null error still shows the title, with an empty message
 * and no code.
 */
package com.torbedex.app.activity

import android.os.Bundle
import android.view.View
import com.torbedex.app.base.BasicDialogFragment
import com.torbedex.app.base.Size
import com.torbedex.app.common.setDebouncedClickListener
import com.torbedex.app.common.utils.LocaleUtil
import com.torbedex.app.databinding.DialogMessageBinding
import com.torbedex.app.model.ErrorBean
import com.sok.app.R
import timber.log.Timber

class MessageDialog(val error: ErrorBean? = null) : BasicDialogFragment() {
    private var _binding: DialogMessageBinding? = null
    /**
     * Throws a NullPointerException if read before onViewCreated or after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun getLayoutId(): Int {
        return R.layout.dialog_message
    }

    override fun getSize(): Size = Size.small

    private fun setupView(view: View) {
        addCloseButton(binding.rlDialog)
        binding.btnConfirm.setDebouncedClickListener {
            dismissDialog()
        }
        // Logged under the ERROR tag with the English i18n text beside the plain message.
        Timber.tag("ERROR").d("❌ error ${error?.code} message:${error?.message}  i18:${error?.i18n?.enUS}")
        binding.tvTitle.text = mActivity?.getString(R.string.message_notice)
        // Prefer the localized message; fall back to the plain one when no i18n data is present
        error?.i18n?.let {
            binding.tvMessage.text = error.getI18nMessage(LocaleUtil.getLanguageCode())
        } ?: run {
            binding.tvMessage.text = error?.message
        }
        // The code line is shown only when the error has a code; otherwise tvExtend keeps the
        // visibility set by the layout.
        error?.code?.let {
            binding.tvExtend.visibility = View.VISIBLE
            binding.tvExtend.text = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the destroyed view hierarchy is not kept while the fragment object lives on.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wraps the view that was already created rather than inflating the layout again.
        _binding = DialogMessageBinding.bind(view)
        setupView(view)
    }
}
