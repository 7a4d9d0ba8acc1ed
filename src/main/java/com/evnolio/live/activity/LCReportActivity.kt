/*
 * Shows the screenshot and, on Report, uploads it and then posts its uploaded URL with the user
 * id. Only a server answer that CommonUtil accepts ends the screen with FLAG true.
 */
package com.evnolio.live.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.evnolio.live.R
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.CommonUtil
import com.evnolio.live.util.QiNiuManager

/**
 * Reports the user of a call with the screenshot taken of them (extras SHOT, the picture's path, and USER_ID). It
 * answers RESULT_REPORT with FLAG true once the report is sent, false when the user goes back without reporting.
 */
class LCReportActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        val shot = intent.getStringExtra("SHOT")
        // decodeFile gives null for a missing or unreadable path, which leaves the image view
        // empty.
        findViewById<ImageView>(R.id.iv_shot).setImageBitmap(BitmapFactory.decodeFile(shot))
        findViewById<View>(R.id.tv_cancel).setOnClickListener { onBackPressed() }
        // The button stays disabled through the upload and the post, so a second tap cannot send
        // the report twice.
        findViewById<View>(R.id.tv_report).setOnClickListener { view ->
            view.isClickable = false
            QiNiuManager.getInstance().token(this) { token ->
                QiNiuManager.getInstance().uploadPic(token, "report", shot, object : QiNiuManager.UploadCallBack {
                    override fun uploadSuccess(result: String) = sendReport(result)

                    // A failed upload enables the button again so the user can retry.
                    override fun uploadFail(error_code: Int, error_message: String) {
                        view.isClickable = true
                        ApplicationUtil.showToast(this@LCReportActivity, R.string.operate_error)
                    }
                })
            }
        }
    }

    private fun sendReport(imageUrl: String) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", intent.getStringExtra("USER_ID"))
        params.put("image_url", imageUrl)
        // The button is re-enabled on every server reply, so a rejected report can be sent again.
        AppAsyncHttpHelper.httpsPost("/app/user/report.php", params) { success, obj ->
            findViewById<View>(R.id.tv_report).isClickable = true
            if (CommonUtil.isResponseOk(this, success, obj)) {
                ApplicationUtil.showToast(this, R.string.report_sent)
                finishWith(true)
            }
        }
    }

    /**
     * Cancel comes through here too, so both ways out answer RESULT_REPORT, and the caller tells
     * them apart by FLAG.
     */
    override fun onBackPressed() = finishWith(false)

    private fun finishWith(reported: Boolean) {
        setResult(RESULT_REPORT, Intent().putExtra("FLAG", reported))
        finish()
    }

    companion object {
        /**
         * A custom result code, distinct from RESULT_OK and RESULT_CANCELED, answered on both ways
         * out.
         */
        const val RESULT_REPORT = 49
    }
}
