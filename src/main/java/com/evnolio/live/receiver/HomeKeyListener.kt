/*
 * Registers a receiver for the close-system-dialogs broadcast and maps its "reason" extra to the
 * listener: "homekey" goes to onPressed, "recentapps" goes to onLongPressed, and other reasons are
 * ignored. The watching flag makes repeated startWatch or stopWatch calls harmless.
 */
package com.evnolio.live.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/** Watches the system's close-dialogs broadcast for a press (home key) or long press (recent apps) of Home. */
class HomeKeyListener(private val context: Context) {
    private var listener: OnHomePressedListener? = null
    private var watching = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getStringExtra("reason")) {
                "homekey" -> listener?.onPressed()
                "recentapps" -> listener?.onLongPressed()
            }
        }
    }

    fun setListener(l: OnHomePressedListener) {
        listener = l
    }

    fun startWatch() {
        if (watching) return
        watching = true
        ContextCompat.registerReceiver(context, receiver, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS),
                ContextCompat.RECEIVER_EXPORTED)
    }

    fun stopWatch() {
        // Without this check, unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (!watching) return
        watching = false
        context.unregisterReceiver(receiver)
    }

    interface OnHomePressedListener {
        fun onPressed()
        fun onLongPressed()
    }
}
