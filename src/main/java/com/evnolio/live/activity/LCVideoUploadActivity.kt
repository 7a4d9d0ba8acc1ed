/*
 * Shows a loading dialog at once and uploads the file. It then either returns right away for a
 * register flow or first posts the URL to video_upload.php; done and fail both dismiss the dialog
 * and finish.
 */
package com.evnolio.live.activity

import android.content.Intent
import android.os.Bundle
import com.evnolio.live.R
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.QiNiuManager
import com.evnolio.live.widget.LoadingDialog

/**
 * Uploads the video at "video_path" and, for a logged-in user ("is_register" false), adds it to the user's
 * videos; returns "local_url" (the file) and "video_url" (its uploaded URL).
 */
class LCVideoUploadActivity : BaseActivity() {
    /**
     * Set in onCreate before the upload starts, so done and fail can always dismiss it.
     */
    private lateinit var loading: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = intent.getStringExtra("video_path")
        // Cancelling the dialog finishes the screen without a result.
        loading = LoadingDialog(this).apply { setOnCancelListener { finish() } }
        loading.show()
        QiNiuManager.getInstance().token(this) { token ->
            QiNiuManager.getInstance().uploadPic(token, "video", path, object : QiNiuManager.UploadCallBack {
                override fun uploadSuccess(result: String) {
                    if (intent.getBooleanExtra("is_register", false)) done(path, result) else addToMyVideos(path, result)
                }

                override fun uploadFail(error_code: Int, error_message: String) {
                    fail(getString(R.string.upload_video_fail))
                }
            })
        }
    }

    private fun addToMyVideos(path: String?, url: String) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("video_url", url)
        // Only a successful request with code 200 counts; otherwise the server's desc is shown, or
        // network_err when desc is absent.
        AppAsyncHttpHelper.httpsPost("/app/mailbox/video_upload.php", params) { success, obj ->
            if (success && obj.optInt("code") == 200) done(path, url)
            else fail(obj.optString("desc", getString(R.string.network_err)))
        }
    }

    private fun done(path: String?, url: String) {
        loading.dismiss()
        setResult(RESULT_OK, Intent().putExtra("local_url", path).putExtra("video_url", url))
        finish()
    }

    /**
     * A failure also ends the screen, with a toast and no result, so the caller sees
     * RESULT_CANCELED.
     */
    private fun fail(message: String) {
        loading.dismiss()
        ApplicationUtil.showToast(this, message)
        finish()
    }
}
