package com.evnolio.live.activity

import android.os.Bundle
import android.view.View
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.util.ApplicationUtil

/**
 * Binding a phone to the account. Opened from a login with "isBack2Nav", back returns to the login screen.
 */
class LCBindPhoneActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        findViewById<View>(R.id.header_img_btn_back).setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed() {
        if (intent.getBooleanExtra("isBack2Nav", false)) {
            ApplicationUtil.jumpToActivity(this, LCNavActivity::class.java, null)
        }
        PMLokApp.getInstance().removeActivity(this)
    }
}
