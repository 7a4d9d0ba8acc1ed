package com.evnolio.live.adatper

import android.content.Context

/** One marquee line for each recent membership subscription. */
class VipMarqueeTextAdapter(context: Context, list: List<String>) : MembershipRechargeAdapter(context, list)
