// PLACEHOLDER: the membership helper owns this; lead drops this at merge
package com.evnolio.live.fragment

import androidx.fragment.app.DialogFragment

/** The gold recharge dialog (membership pages). */
class RechargeGoldFragment : DialogFragment() {
    companion object {
        fun newInstance() = RechargeGoldFragment()
    }
}
