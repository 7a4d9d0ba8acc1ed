/*
 * Uses a bare ProgressBar built in code as its whole content, with no title and no layout
 * resource. Subclasses reuse it unchanged.
 */
package com.evnolio.live.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.ProgressBar

/** A modal spinner while a request runs. */
open class LoadingDialog(context: Context) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(ProgressBar(context))
    }
}
