/*
 * Each screen joins the app's activity stack in onCreate and leaves it in onDestroy, so the
 * stack's last entry is the newest live screen; ChatManager starts call screens from it.
 */
package com.evnolio.live.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evnolio.live.application.PMLokApp

/**
 * Every screen joins the app's activity stack while it exists.
 */
open class BaseActivity : AppCompatActivity() {
    var pageName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PMLokApp.getInstance().addActivity(this)
    }

    override fun onDestroy() {
        PMLokApp.getInstance().activityStack.remove(this)
        super.onDestroy()
    }
}
