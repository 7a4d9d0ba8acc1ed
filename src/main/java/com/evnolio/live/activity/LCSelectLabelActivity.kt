package com.evnolio.live.activity

import android.os.Bundle
import android.view.View
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.util.ApplicationUtil

/**
 * Choosing the account's labels. Opened from a login with "isBack2Nav", back returns to the login screen.
 */
class LCSelectLabelActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_label)
        findViewById<View>(R.id.header_img_btn_back).setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed() {
        if (intent.getBooleanExtra("isBack2Nav", false)) {
            ApplicationUtil.jumpToActivity(this, LCNavActivity::class.java, null)
        }
        PMLokApp.getInstance().removeActivity(this)
    }
}
