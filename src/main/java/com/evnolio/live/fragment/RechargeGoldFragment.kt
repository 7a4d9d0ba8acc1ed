package com.evnolio.live.fragment

import androidx.fragment.app.DialogFragment

/** The earn plan's gold recharge dialog. Not written yet: it shows nothing (an open gap of the earn plan). */
class RechargeGoldFragment : DialogFragment() {
    companion object {
        fun newInstance() = RechargeGoldFragment()
    }
}
