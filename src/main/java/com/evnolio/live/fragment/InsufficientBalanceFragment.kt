package com.evnolio.live.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.activity.LCChatCoinRechargeActivity
import com.evnolio.live.activity.LCMembershipActivity2

/**
 * The balance is short: the message, the call's price when one is given, and a button to recharge. Type 2 is
 * chat coins (their recharge page), any other gold (the membership page); rechargeType says what the recharge
 * is for and userId the user it is for.
 */
class InsufficientBalanceFragment : BaseDialogFragment() {
    override val layoutId: Int
        get() = R.layout.fragment_insufficient_balance

    override fun initView(savedInstanceState: Bundle?) {
        val args = requireArguments()
        val view = requireView()
        view.findViewById<TextView>(R.id.tv_msg).text = args.getString(ARG_MSG)
        val price = args.getInt(ARG_PRICE)
        view.findViewById<TextView>(R.id.tv_price).apply {
            visibility = if (price > 0) View.VISIBLE else View.GONE
            text = getString(R.string.call_price, price)
        }
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.tv_recharge).setOnClickListener {
            val rechargeType = args.getInt(ARG_RECHARGE_TYPE)
            val userId = args.getInt(ARG_USER_ID)
            if (args.getInt(ARG_TYPE) == 2) {
                LCChatCoinRechargeActivity.start(requireContext(), rechargeType, userId)
            } else {
                LCMembershipActivity2.start(requireContext(), rechargeType, userId)
            }
            dismiss()
        }
    }

    companion object {
        private const val ARG_MSG = "msg"
        private const val ARG_TYPE = "type"
        private const val ARG_PRICE = "price"
        private const val ARG_RECHARGE_TYPE = "recharge_type"
        private const val ARG_USER_ID = "user_id"

        fun newInstance(msg: String, type: Int = 0, price: Int? = 0, rechargeType: Int = 1, userId: Int? = 0) =
            InsufficientBalanceFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_MSG, msg)
                    putInt(ARG_TYPE, type)
                    putInt(ARG_PRICE, price ?: 0)
                    putInt(ARG_RECHARGE_TYPE, rechargeType)
                    putInt(ARG_USER_ID, userId ?: 0)
                }
            }
    }
}
