// PLACEHOLDER: the profile pages bring in the real LCUserDetailsActivity (src/main/java); drop this then. Never started.
package com.evnolio.live.activity

import android.content.Context

class LCUserDetailsActivity : BaseActivity() {
    companion object {
        fun start(context: Context, userId: String, sex: Int) {}
    }
}
