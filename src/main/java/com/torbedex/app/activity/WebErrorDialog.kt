/*
 * Reports a web loading error with the given code by reusing the dialog_message layout. Retry
 * dismisses the dialog and calls the activity's reloadUrl. For two specific codes, the text
 * changes and a website button is offered that calls the activity's goBrowser.
 */
package com.torbedex.app.activity

import android.os.Bundle
import android.view.View
import com.torbedex.app.base.BasicDialogFragment
import com.torbedex.app.base.Size
import com.torbedex.app.common.setDebouncedClickListener
import com.torbedex.app.databinding.DialogMessageBinding
import com.sok.app.R

class WebErrorDialog(val code: String = "") : BasicDialogFragment() {
    private var _binding: DialogMessageBinding? = null
    private val binding get() = _binding!!

    override fun getLayoutId(): Int {
        return R.layout.dialog_message
    }

    override fun getSize(): Size = Size.small

    private fun setupView(view: View) {
        binding.btnConfirm.setDebouncedClickListener {
            dismissDialog()
            mActivity?.reloadUrl()
        }
        binding.tvTitle.text = mActivity?.getString(R.string.web_error)
        binding.tvMessage.text = mActivity?.getString(R.string.web_error_describe)
        binding.btnConfirm.text = mActivity?.getString(R.string.retry)
        // The code is inserted into the error_code format string, so the layout shows it for every
        // code, including the default.
        binding.tvExtend.text = mActivity?.getString(R.string.error_code, code)
        binding.tvExtend.visibility = View.VISIBLE
        // Only codes 403 and 1020 swap the message and show btnWebsite. Any other code keeps the
        // generic text, and the button keeps its visibility from the layout.
        if (code == "403" || code == "1020") {
            binding.tvMessage.text = mActivity?.getString(R.string.web_error_gosite_describe)
            binding.btnWebsite.visibility = View.VISIBLE
            binding.btnWebsite.setDebouncedClickListener {
                // The dialog is not dismissed here, so it stays open after the activity's
                // goBrowser is called.
                mActivity?.goBrowser()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = DialogMessageBinding.bind(view)
        setupView(view)
    }
}
