package com.evnolio.live.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle

object ApplicationUtils {
    fun showToast(ctx: Context?, msg: String) {
        ApplicationUtil.showToast(ctx ?: return, msg)
    }

    fun jumpToActivity(ctx: Context, cls: Class<out Activity>, bundle: Bundle?) {
        ApplicationUtil.jumpToActivity(ctx, cls, bundle)
    }

    val statusBarHeight: Int
        get() {
            val res = Resources.getSystem()
            val id = res.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) res.getDimensionPixelSize(id) else 0
        }
}
