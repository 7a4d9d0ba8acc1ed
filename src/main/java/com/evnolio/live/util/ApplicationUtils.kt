package com.evnolio.live.util

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.evnolio.live.application.PMLokApp
import java.io.File

object ApplicationUtils {
    fun showToast(ctx: Context?, msg: String) {
        ApplicationUtil.showToast(ctx ?: return, msg)
    }

    fun jumpToActivity(ctx: Context, cls: Class<out Activity>, bundle: Bundle?) {
        ApplicationUtil.jumpToActivity(ctx, cls, bundle)
    }

    fun dip2px(dp: Float): Int = ApplicationUtil.dip2px(dp)

    val statusBarHeight: Int
        get() = StatusBarUtil.getStatusBarHeight(PMLokApp.getInstance())

    /** The picked image of a gallery result. */
    fun getUri(ctx: Context, data: android.content.Intent): Uri? = data.data

    /** Copies the content into a new file of the app's external "temp" folder and returns its path (no file on failure). */
    fun copyUri2ExternalFilesDir(ctx: Context, uri: Uri, ext: String): String {
        val dir = ctx.getExternalFilesDir("temp")!!.apply { mkdirs() }
        val file = File.createTempFile(System.currentTimeMillis().toString(), ".$ext", dir)
        try {
            ctx.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            e.printStackTrace()
            file.delete()
        }
        return file.path
    }
}
