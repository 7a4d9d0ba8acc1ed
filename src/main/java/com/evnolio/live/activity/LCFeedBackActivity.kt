package com.evnolio.live.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.evnolio.live.R
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.CommonUtil

/** The feedback screen that help opens: the text typed is sent to the server; it takes no extras and returns no result. */
class LCFeedBackActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        findViewById<View>(R.id.tv_send).setOnClickListener {
            val params = AsyncHttpHelper.RequestParams()
            params.put("content", findViewById<EditText>(R.id.et_feedback).text.toString())
            AppAsyncHttpHelper.httpsPost("/app/misc/feedback.php", params) { success, obj ->
                if (CommonUtil.isResponseOk(this, success, obj)) {
                    ApplicationUtil.showToast(this, R.string.feedback_sent)
                    finish()
                }
            }
        }
    }
}
