package com.evnolio.live.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The times shown over chat messages. */
object ChatTimeLogic {
    /** "HH:mm" for today's messages, "MM-dd HH:mm" for earlier ones. */
    @JvmStatic
    fun getMessageTime(time: Long): String {
        val today = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = time }
        val sameDay = today.get(Calendar.YEAR) == then.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
        return SimpleDateFormat(if (sameDay) "HH:mm" else "MM-dd HH:mm", Locale.ENGLISH).format(then.time)
    }

    /** Whether the second time is within two minutes after the first. */
    @JvmStatic
    fun isBettewTowMinute(first: Long, second: Long): Boolean = second - first in 0..120_000
}
