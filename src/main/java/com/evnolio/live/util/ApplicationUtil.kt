package com.evnolio.live.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import com.cj.lib.app.util.AppUtil
import com.evnolio.live.widget.LoadingDialog
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ApplicationUtil {
    val executorService: ExecutorService = Executors.newCachedThreadPool()
    private const val REGISTER_SALT = "evnolio-register"
    private val mainHandler = Handler(Looper.getMainLooper())
    private var loadingDialog: Dialog? = null

    /** Whether a network is connected. */
    fun checkNetwork(ctx: Context): Boolean =
        (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager).activeNetworkInfo?.isConnected == true

    fun showToast(ctx: Context, msg: String?) {
        showToast(ctx, msg ?: return, Toast.LENGTH_SHORT)
    }

    fun showToast(ctx: Context, @StringRes resId: Int) {
        showToast(ctx, ctx.getString(resId))
    }

    fun showToast(ctx: Context, msg: String, duration: Int) {
        mainHandler.post { Toast.makeText(ctx, msg, duration).show() }
    }

    /** A loading dialog that dismissLoadingDialog closes (it replaces the last one). */
    fun createLoadingDialog(ctx: Context): Dialog {
        dismissLoadingDialog()
        return LoadingDialog(ctx).also { loadingDialog = it }
    }

    /** Closes the dialog of createLoadingDialog, if any; callable from any thread. */
    fun dismissLoadingDialog() {
        val dialog = loadingDialog ?: return
        loadingDialog = null
        mainHandler.post { if (dialog.isShowing) dialog.dismiss() }
    }

    /** The register paths' signature of the server's timestamp (the server checks it the same way). */
    fun getRegisterSignature(timestamp: Long): String = AppUtil.getSHA256("$timestamp$REGISTER_SALT")

    /** Starts the activity with the bundle as its extras; callable from any thread. */
    fun jumpToActivity(ctx: Context, cls: Class<out Activity>, bundle: Bundle?) {
        val intent = Intent(ctx, cls)
        if (bundle != null) intent.putExtras(bundle)
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    fun dip2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    /** True when the app's language is written right to left. */
    fun isRTL(): Boolean =
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    fun getScreenWidth(ctx: Context): Int = ctx.resources.displayMetrics.widthPixels
}
