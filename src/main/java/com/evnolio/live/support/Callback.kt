package com.evnolio.live.support

import android.graphics.Bitmap

/** A screenshot's result: the picture captured, or null when none could be taken. It may come off the UI thread. */
fun interface Callback {
    fun onScreenshot(bitmap: Bitmap?)
}
