// PLACEHOLDER: the membership helper brings in the real LCMembershipActivity2 (src/main/java); lead drops this at merge
package com.evnolio.live.activity

import android.content.Context
import android.content.Intent

class LCMembershipActivity2 : BaseActivity() {
    companion object {
        fun start(context: Context, orderFromType: Int, anchorId: Int) {
            context.startActivity(Intent(context, LCMembershipActivity2::class.java))
        }
    }
}
