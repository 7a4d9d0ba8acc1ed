package com.evnolio.live.adatper

import android.content.Context
import com.evnolio.live.viewModel.SubscribeMemberViewModel2

/** The prices of one membership tier (mode 1 vip, 2 super vip); the view model's selectIdx is highlighted. */
class SubscribeMemberAdapter2(context: Context, layoutRes: Int, private val viewModel: SubscribeMemberViewModel2, mode: Int) :
    RechargePriceAdapter(
        context,
        viewModel.payWays.value!![0].let { if (mode == 1) it.vip_prices else it.super_vip_prices } ?: emptyList(),
        layoutRes
    ) {
    override fun isChecked(position: Int) = position == viewModel.selectIdx.value
}
