/*
 * Prefills the editor from the extra and, on confirm, posts the text to edit_info.php. When
 * CommonUtil accepts the answer, it merges the returned user data into AppUser, saves it and
 * returns.
 */
package com.evnolio.live.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.CommonUtil

/**
 * Edits the "signature" it is given and saves it to the server; returns it with result code 33, or 32 when left by
 * back.
 */
class LCSignatureActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)
        val input = findViewById<EditText>(R.id.et_signature)
        input.setText(intent.getStringExtra("signature"))
        findViewById<View>(R.id.header_img_btn_back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.header_tv_confirm).setOnClickListener { save(input.text.toString()) }
    }

    private fun save(signature: String) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("signature", signature)
        // A rejected save leaves the screen open with the text kept, so the user can retry or go
        // back.
        AppAsyncHttpHelper.httpsPost("/app/user/edit_info.php", params) { success, obj ->
            if (CommonUtil.isResponseOk(this, success, obj)) {
                // parseUser copies only the fields present in "data" over the stored user and does
                // nothing when "data" is absent; saveUser then writes the merged user to the
                // settings.
                AppUser.getInstance().parseUser(obj.optJSONObject("data"))
                AppUser.getInstance().saveUser()
                ApplicationUtil.showToast(this, R.string.save_success)
                setResult(33, Intent().putExtra("signature", signature))
                finish()
            }
        }
    }

    override fun onBackPressed() {
        setResult(32)
        finish()
    }
}
