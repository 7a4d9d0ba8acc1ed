/*
 * Warns that the free call time is running out and offers to continue. Continue passes the free
 * type from the arguments to the listener, then closes the dialog.
 */
package com.evnolio.live.fragment

import android.os.Bundle
import android.widget.TextView
import com.evnolio.live.R

/** Tells that the free call time is about to end; Continue goes on with the call, paid. */
class FreeCallTimeUpFragment : BaseDialogFragment() {
    private var listener: OnCallContinueListener? = null

    override val layoutId: Int
        get() = R.layout.fragment_free_call_time_up

    override fun initView(savedInstanceState: Bundle?) {
        // Read once when the view is built and captured by the click handler.
        val freeType = requireArguments().getInt(ARG_FREE_TYPE)
        requireView().findViewById<TextView>(R.id.tv_continue).setOnClickListener {
            listener?.onCallContinue(freeType)
            // Dismissing with state loss allowed lets the tap close the dialog even after the host
            // has saved its state.
            dismissAllowingStateLoss()
        }
    }

    interface OnCallContinueListener {
        fun onCallContinue(freeType: Int)
    }

    companion object {
        const val FREE_TYPE_DUKE = 2
        private const val ARG_CALL_ID = "call_id"
        private const val ARG_FREE_TYPE = "free_type"

        fun newInstance(callId: String, freeType: Int, listener: OnCallContinueListener) = FreeCallTimeUpFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_CALL_ID, callId)
                putInt(ARG_FREE_TYPE, freeType)
            }
            this.listener = listener
        }
    }
}
