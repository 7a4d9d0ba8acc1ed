package com.evnolio.live.fragment

import android.os.Bundle
import android.view.View
import android.widget.GridView
import com.evnolio.live.R
import com.evnolio.live.adatper.RechargePriceAdapter
import com.evnolio.live.bean.PayWayBean
import com.evnolio.live.dialog.RechargeGoldDialogFragment
import com.evnolio.live.util.CommonUtil
import com.evnolio.live.util.DialogFragmentHelper
import com.evnolio.live.util.PayUtil

/**
 * The earn plan's gold recharge: the gold prices of the pay switch as the membership page reads them (the store's
 * pay way left out, the first pay way's prices). Once a price is chosen, Recharge hands over to the pay-way sheet.
 */
class RechargeGoldFragment : BaseDialogFragment() {
    private var payWays: ArrayList<PayWayBean>? = null
    private var position = -1

    override val layoutId: Int
        get() = R.layout.fragment_recharge_gold

    override fun initView(savedInstanceState: Bundle?) {
        val grid = requireView().findViewById<GridView>(R.id.gv_recharge_price)
        val recharge = requireView().findViewById<View>(R.id.btn_recharge)
        PayUtil.requestPaySwitch(0) { _, list ->
            payWays = CommonUtil.excludeGooglePay(list)
            payWays?.firstOrNull()?.let { grid.adapter = RechargePriceAdapter(grid.context, it.gold_prices) }
        }
        grid.setOnItemClickListener { _, _, pos, _ ->
            payWays!![0].gold_prices.forEachIndexed { i, consume -> consume.setCheck(i == pos) }
            (grid.adapter as RechargePriceAdapter).notifyDataSetChanged()
            position = pos
            recharge.isEnabled = true
        }
        recharge.setOnClickListener {
            val sheet = RechargeGoldDialogFragment.newInstance(position, payWays)
            DialogFragmentHelper.showDialogFragment(parentFragmentManager, sheet)
            dismiss()
        }
    }

    companion object {
        fun newInstance() = RechargeGoldFragment()
    }
}
