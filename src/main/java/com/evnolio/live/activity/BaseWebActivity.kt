/*
 * Shows a titled page in a WebView with JavaScript on; the URL comes from the open url() hook,
 * which subclasses override to load a page chosen elsewhere.
 */
package com.evnolio.live.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp

/** Shows a web page (url) under a title, e.g. the agent payment page. */
open class BaseWebActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_web)
        findViewById<TextView>(R.id.header_tv_title).text = intent.getStringExtra(TITLE)
        findViewById<View>(R.id.header_img_btn_back).setOnClickListener { PMLokApp.getInstance().removeActivity(this) }
        val web = findViewById<WebView>(R.id.web_view)
        web.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps the links the page follows inside this WebView rather than
        // handing them to a browser.
        web.webViewClient = WebViewClient()
        // With no URL nothing loads and the page stays blank.
        url()?.let { web.loadUrl(it) }
    }

    /**
     * Called from onCreate, so an override must have its answer ready before the subclass's own
     * onCreate body runs.
     */
    protected open fun url(): String? = intent.getStringExtra(URL)

    companion object {
        private const val URL = "url"
        private const val TITLE = "title"

        @JvmStatic
        fun start(ctx: Context, url: String?, title: String?) {
            ctx.startActivity(Intent(ctx, BaseWebActivity::class.java).putExtra(URL, url).putExtra(TITLE, title))
        }
    }
}
