package com.evnolio.live.util

import android.os.Handler
import android.os.Looper

/** The chat's timed scroll: a task run after a delay on the main thread, cancelled when the chat closes. */
object TimeTaskAlarmUtil {
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun cancelScroll() {
        handler.removeCallbacksAndMessages(null)
    }
}
