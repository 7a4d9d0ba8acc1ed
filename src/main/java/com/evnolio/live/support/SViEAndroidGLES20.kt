package com.evnolio.live.support

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView

/** The surface the RTC engine renders a user's video on; what it shows can be captured. */
class SViEAndroidGLES20(context: Context) : SurfaceView(context) {

    /**
     * Captures what the surface shows for cb (null when nothing can be captured, as before Android 7); a null cb asks
     * for nothing.
     */
    fun screenshot(cb: Callback?) {
        if (cb == null) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || width == 0 || height == 0 || !holder.surface.isValid) {
            cb.onScreenshot(null)
            return
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(this, bitmap, { result ->
            cb.onScreenshot(if (result == PixelCopy.SUCCESS) bitmap else null)
        }, Handler(Looper.getMainLooper()))
    }
}
