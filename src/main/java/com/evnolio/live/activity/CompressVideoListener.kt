/*
 * Handles the stages of a VideoCompress run started for LCFemaleVerifyActivity. The progress
 * dialog opens on start and shows whole-number percentages as they arrive. It closes on success or
 * failure, and only success moves on by launching the supplied intent for a result.
 */
package com.evnolio.live.activity

import android.content.Intent
import android.os.Bundle

import com.cj.lib.app.util.AppLog
import com.iceteck.silicompressorr.VideoCompress
import com.evnolio.live.widget.CompressProgressDialog

internal class CompressVideoListener(
    private val dialog: CompressProgressDialog,
    private val path: String?,
    private val activity: LCFemaleVerifyActivity,
    private val intent: Intent
) : VideoCompress.CompressListener {
    override fun onStart() {
        AppLog.e("aaa", "onStart")
        dialog.show()
    }

    override fun onSuccess() {
        AppLog.e("aaa", "onSuccess")
        dialog.dismiss()
        // The extras carry the path given to the constructor, an is_compress flag fixed at true
        // and the activity's isRegister. The result returns to the activity under
        // REQUEST_VIDEO_UPLOAD.
        val bundle = Bundle()
        bundle.putString("video_path", path)
        bundle.putBoolean("is_compress", true)
        bundle.putBoolean("is_register", activity.isRegister)
        intent.putExtras(bundle)
        activity.startActivityForResult(intent, LCFemaleVerifyActivity.REQUEST_VIDEO_UPLOAD)
    }

    override fun onFail() {
        AppLog.e("aaa", "onFail")
        dialog.dismiss()
    }

    override fun onProgress(percent: Float) {
        AppLog.e("aaa", "onProgress:$percent")
        // toInt truncates toward zero, so a reported 42.9 shows as 42.
        dialog.updateProgress(percent.toInt())
    }
}
