/*
 * Shows the privacy policy as a dialog that can't be dismissed until the user agrees. Agreeing
 * tells the listener and then closes the dialog.
 */
package com.evnolio.live.fragment

import android.os.Bundle
import android.view.View
import com.evnolio.live.R

/**
 * The privacy policy, shown on the first start until the user agrees; agreeing tells the listener.
 */
class PrivacyPolicyFragment : BaseDialogFragment() {
    private var listener: OnPrivacyCheckListener? = null

    override val layoutId: Int
        get() = R.layout.fragment_privacy_policy

    /**
     * False makes the base onStart block outside touches and mark the dialog non-cancelable.
     */
    override val isOutsideTouchable: Boolean
        get() = false

    fun setOnPrivacyCheckListener(listener: OnPrivacyCheckListener) {
        this.listener = listener
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Set here as well, so the back key can't close the dialog before onStart has run.
        isCancelable = false
        requireView().findViewById<View>(R.id.tv_agree).setOnClickListener {
            listener?.onPrivacyCheck()
            dismiss()
        }
    }

    interface OnPrivacyCheckListener {
        fun onPrivacyCheck()
    }

    companion object {
        fun newInstance() = PrivacyPolicyFragment()
    }
}
