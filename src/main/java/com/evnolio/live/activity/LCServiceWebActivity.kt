/*
 * Reuses the base web screen, loading the config's service URL and replacing the intent title with
 * the customer service string.
 */
package com.evnolio.live.activity

import android.os.Bundle
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp

/** The customer service web page named by the user config. */
class LCServiceWebActivity : BaseWebActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.header_tv_title).setText(R.string.customer_service)
    }

    /**
     * Read during super.onCreate, so the config must already hold the URL by then.
     */
    override fun url(): String = PMLokApp.getInstance().userConfigManager.serviceUrl
}
