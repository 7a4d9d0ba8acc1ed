// PLACEHOLDER: the video calls bring in the real LCVideoChatViewActivity (src/main/java); drop this then. Callers'
// intents are made as the real one makes them; the screen itself does nothing.
package com.evnolio.live.activity

import android.app.Activity
import android.content.Intent
import com.evnolio.live.bean.Call

class LCVideoChatViewActivity : BaseActivity() {
    companion object {
        fun startForResult(activity: Activity?, call: Call?, resultCode: Int, callFromVideo: Boolean = false) {
            activity?.startActivityForResult(Intent(activity, LCVideoChatViewActivity::class.java)
                    .putExtra("CALL", call).putExtra("callFromVideo", callFromVideo), resultCode)
        }
    }
}
