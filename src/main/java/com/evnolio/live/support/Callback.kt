package com.evnolio.live.support

import android.graphics.Bitmap

/** The result of a screenshot: the picture captured, or null when none could be taken. It may come off the UI thread. */
fun interface Callback {
    fun onScreenshot(bitmap: Bitmap?)
}
