/*
 * Reports a network failure by reusing the dialog_message layout with fixed strings. The binding
 * follows the same lifecycle as in MessageDialog, set in onViewCreated and cleared in
 * onDestroyView. The confirm button is relabelled as retry.
 */
package com.torbedex.app.activity

import android.os.Bundle
import android.view.View
import com.torbedex.app.base.BasicDialogFragment
import com.torbedex.app.base.Size
import com.torbedex.app.common.setDebouncedClickListener
import com.torbedex.app.databinding.DialogMessageBinding
import com.sok.app.R

class NetErrorDialog : BasicDialogFragment() {
    private var _binding: DialogMessageBinding? = null
    private val binding get() = _binding!!

    override fun getLayoutId(): Int {
        return R.layout.dialog_message
    }

    override fun getSize(): Size = Size.small

    private fun setupView(view: View) {
        binding.btnConfirm.setDebouncedClickListener {
            dismissDialog()
            // Runs after the dismiss. If mActivity is null, the dialog closes without a reload.
            mActivity?.reloadUrl()
        }
        binding.tvTitle.text = mActivity?.getString(R.string.net_error)
        binding.tvMessage.text = mActivity?.getString(R.string.net_error_describe)
        binding.btnConfirm.text = mActivity?.getString(R.string.retry)
        // The code shown is always the constant 999, passed as the argument of the error_code
        // format string.
        binding.tvExtend.text = mActivity?.getString(R.string.error_code, "999")
        binding.tvExtend.visibility = View.VISIBLE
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
