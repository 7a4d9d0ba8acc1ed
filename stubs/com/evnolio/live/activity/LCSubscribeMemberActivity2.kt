// PLACEHOLDER: the membership helper brings in the real LCSubscribeMemberActivity2 (src/main/java); lead drops this at merge
package com.evnolio.live.activity

import android.content.Context
import android.content.Intent

class LCSubscribeMemberActivity2 : BaseActivity() {
    companion object {
        fun start(context: Context?, orderType: Int = 23, anchorId: Int? = 0) {
            context?.startActivity(Intent(context, LCSubscribeMemberActivity2::class.java))
        }
    }
}
