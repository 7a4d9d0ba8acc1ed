package com.evnolio.live.util

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Installs the app update downloaded earlier into the app's "apk" files folder, when there is one. */
object ApkDownloadManager {
    @JvmStatic
    fun installApk(activity: Activity) {
        val apk = File(activity.getExternalFilesDir("apk"), "update.apk")
        if (!apk.exists()) return
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", apk)
        activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
