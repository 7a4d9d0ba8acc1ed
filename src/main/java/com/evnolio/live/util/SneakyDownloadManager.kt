package com.evnolio.live.util

import android.content.Intent
import com.evnolio.live.application.PMLokApp

/** Tells the app's own receivers that a background download has finished ("com.chat.live.download"). */
object SneakyDownloadManager {
    const val ACTION = "com.chat.live.download"

    @JvmStatic
    fun sendBroadcast() {
        val app = PMLokApp.getInstance()
        app.sendBroadcast(Intent(ACTION).setPackage(app.packageName))
    }
}
