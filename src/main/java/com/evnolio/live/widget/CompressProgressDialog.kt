/*
 * Shows a progress bar and a percentage text while a video compresses. Cancelling is switched off,
 * so only the caller can dismiss it, and the caller drives it through updateProgress.
 */
package com.evnolio.live.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import com.evnolio.live.R

/** Shows how far a video compression has got; it stays until the caller dismisses it. */
class CompressProgressDialog(context: Context) : Dialog(context) {
    init {
        setCancelable(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_compress_progress)
        updateProgress(0)
    }

    fun updateProgress(percent: Int) {
        // The ?. calls skip views that do not exist yet, so a call made before onCreate changes
        // nothing. onCreate then starts the bar at 0.
        findViewById<ProgressBar>(R.id.pb_progress)?.progress = percent
        findViewById<TextView>(R.id.tv_progress)?.text = context.getString(R.string.compressing, percent)
    }
}
