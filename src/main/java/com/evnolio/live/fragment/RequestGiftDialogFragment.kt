/*
 * Shows the other side's request for a gift: her message, the gift image and the count. Send tells
 * the listener and then closes the dialog. Cancel only closes it.
 */
package com.evnolio.live.fragment

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.util.GlideUtil

/** The other side asks for a gift: her words, the gift and how many; Send hands it to the listener. */
class RequestGiftDialogFragment : BaseDialogFragment() {
    /**
     * Kept on the instance, unlike the texts, which travel in the arguments bundle.
     */
    private var listener: OnSendListener? = null

    override val layoutId: Int
        get() = R.layout.fragment_request_gift

    override fun initView(savedInstanceState: Bundle?) {
        val args = requireArguments()
        val view = requireView()
        view.findViewById<TextView>(R.id.tv_msg).text = args.getString(ARG_TIP)
        GlideUtil.loadImage(view.findViewById<ImageView>(R.id.iv_gift), args.getString(ARG_IMG))
        // The count is shown with an x prefix, so a count of 3 reads "x3".
        view.findViewById<TextView>(R.id.tv_count).text = "x" + args.getInt(ARG_COUNT)
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.tv_send).setOnClickListener {
            // The listener is called before dismiss, while the dialog is still attached.
            listener?.onSend()
            dismiss()
        }
    }

    interface OnSendListener {
        fun onSend()
    }

    companion object {
        private const val ARG_TIP = "tip"
        private const val ARG_IMG = "img"
        private const val ARG_COUNT = "count"

        fun newInstance(tip: String?, img: String?, count: Int, listener: OnSendListener) =
            RequestGiftDialogFragment().apply {
                this.listener = listener
                arguments = Bundle().apply {
                    putString(ARG_TIP, tip)
                    putString(ARG_IMG, img)
                    putInt(ARG_COUNT, count)
                }
            }
    }
}
