/*
 * Fills a fixed title and text from string resources according to the intent's extras; nothing is
 * loaded from the network.
 */
package com.evnolio.live.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp

/**
 * Shows an agreement: PROTOCO_TYPE 6 is the verification statement, any other the user agreement; PROTOCO_TITLE
 * replaces the default title.
 */
class LCProtocolActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_protocol)
        // A missing PROTOCO_TYPE reads as 0, which shows the user agreement.
        val type = intent.getIntExtra("PROTOCO_TYPE", 0)
        findViewById<TextView>(R.id.header_tv_title).text =
            intent.getStringExtra("PROTOCO_TITLE") ?: getString(R.string.user_agreement)
        findViewById<TextView>(R.id.tv_content).setText(
            if (type == 6) R.string.statement_content else R.string.user_agreement_content
        )
        // Back goes through PMLokApp.removeActivity, as BaseWebActivity's does.
        findViewById<View>(R.id.header_img_btn_back).setOnClickListener { PMLokApp.getInstance().removeActivity(this) }
    }
}
