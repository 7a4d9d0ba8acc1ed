// Stand-in for the first commit's LCVideoChatViewActivity until the video calls are in the build (issue 11), when this
// file goes. Callers' intents are made as the real one makes them; the screen itself does nothing yet.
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
