package com.evnolio.live.util

import android.app.Activity
import com.evnolio.live.R
import com.evnolio.live.bean.AVideo
import com.evnolio.live.widget.ThemeDialog

/** After a call the other side did not take: suggests the other kind of call (type 1 after video, 2 after voice). */
class GuideUtil(private val activity: Activity, private val aVideo: AVideo, private val type: Int) {
    fun showGuideDialog(cancelable: Boolean) {
        val tips = activity.getString(if (type == 1) R.string.guide_video_missed else R.string.guide_audio_missed, aVideo.name)
        val dialog = ThemeDialog(activity).setMessageTips(tips).setItems(arrayOf(activity.getString(R.string.ok)))
        dialog.setCancelable(cancelable)
        dialog.show()
    }
}
