/*
 * Offers a recharge or upgrade with an icon, a tip and two labelled buttons, all read from
 * arguments. Both buttons go through click. With a listener set, the listener receives the tap.
 * Without one, only the right button opens the membership page. Either way the dialog then closes.
 */
package com.evnolio.live.fragment

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.activity.LCMembershipActivity2

/**
 * An offer to recharge or upgrade: icon, tip and two buttons. The listener hears which was tapped (left: cancel);
 * without one, the right button opens the membership page for orderFromType.
 */
class RechargeDialogFragment : BaseDialogFragment() {
    private var listener: BtnClickListener? = null

    override val layoutId: Int
        get() = R.layout.fragment_recharge_dialog

    override fun initView(savedInstanceState: Bundle?) {
        val args = requireArguments()
        val view = requireView()
        view.findViewById<ImageView>(R.id.iv_icon).setImageResource(args.getInt(ARG_ICON))
        view.findViewById<TextView>(R.id.tv_tip).text = args.getString(ARG_TIP)
        view.findViewById<TextView>(R.id.tv_left).apply {
            text = args.getString(ARG_LEFT)
            setOnClickListener { click(true) }
        }
        view.findViewById<TextView>(R.id.tv_right).apply {
            text = args.getString(ARG_RIGHT)
            setOnClickListener { click(false) }
        }
    }

    /**
     * isCancle is true for the left button and false for the right one.
     */
    private fun click(isCancle: Boolean) {
        val l = listener
        // With a listener, no page is opened here; the listener decides what each button does.
        if (l != null) l.onClick(isCancle)
        else if (!isCancle) LCMembershipActivity2.start(requireContext(), requireArguments().getInt(ARG_ORDER_FROM), 0)
        // Dismissing with state loss allowed still closes the dialog if the activity has already
        // saved its state.
        dismissAllowingStateLoss()
    }

    interface BtnClickListener {
        fun onClick(isCancle: Boolean)
    }

    companion object {
        private const val ARG_ICON = "icon"
        private const val ARG_TIP = "tip"
        private const val ARG_LEFT = "left"
        private const val ARG_RIGHT = "right"
        private const val ARG_ORDER_FROM = "order_from_type"

        fun newInstance(iconRes: Int, tip: String, leftText: String, rightText: String, style: Int, orderFromType: Int,
                        listener: BtnClickListener? = null) = RechargeDialogFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_ICON, iconRes)
                putString(ARG_TIP, tip)
                putString(ARG_LEFT, leftText)
                putString(ARG_RIGHT, rightText)
                putInt(ARG_ORDER_FROM, orderFromType)
            }
            this.listener = listener
        }
    }
}
