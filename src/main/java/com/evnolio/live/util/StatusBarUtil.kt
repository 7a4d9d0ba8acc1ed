/*
 * Sets up an activity's status bar: its colour, dark or light icons, content drawn beneath it, and
 * its height in pixels.
 */
package com.evnolio.live.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.WindowManager

object StatusBarUtil {
    fun tintStatusBar(activity: Activity, color: Int) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.statusBarColor = color
    }

    fun getStatusBarHeight(ctx: Context): Int {
        // Reads the platform's own status_bar_height dimension; the id is 0 when no such resource
        // exists, and then the height is 0.
        val id = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) ctx.resources.getDimensionPixelSize(id) else 0
    }

    /** Dark status bar icons, for light screens. */
    fun setStatusBarDarkMode(activity: Activity) {
        val decor = activity.window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /** Draws the content under a status bar whose colour has the given alpha over black. */
    fun immersiveStatusBar(activity: Activity, alpha: Float) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Assigns the flags outright, so a light-icon flag set earlier by setStatusBarDarkMode is
        // dropped; call that method afterwards to keep dark icons.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Alpha should be between 0 and 1, for example 0.5 gives 127 over black.
        window.statusBarColor = Color.argb((alpha * 255).toInt(), 0, 0, 0)
    }

}
