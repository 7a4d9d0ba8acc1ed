package com.evnolio.live.util

import java.util.Locale

object TimeUtil {
    /** A call's length: "mm:ss", or "h:mm:ss" from an hour on. */
    fun formatTotalView(seconds: Int): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ENGLISH, "%02d:%02d", m, s)
    }
}
