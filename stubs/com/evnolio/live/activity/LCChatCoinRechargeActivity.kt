// PLACEHOLDER: the membership helper (recharge pages) owns this; lead drops this at merge
package com.evnolio.live.activity

import android.content.Context
import android.content.Intent

class LCChatCoinRechargeActivity : BaseActivity() {
    companion object {
        fun start(ctx: Context, orderFromType: Int = 0, anchorId: Int = 0) {
            ctx.startActivity(Intent(ctx, LCChatCoinRechargeActivity::class.java))
        }
    }
}
