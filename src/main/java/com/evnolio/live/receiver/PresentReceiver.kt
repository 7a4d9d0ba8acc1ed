/*
 * Decodes a gift broadcast by parsing the JSON "present" extra with Gson and handing it, together
 * with the "call_id" extra, to the listener.
 */
package com.evnolio.live.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evnolio.live.present.bean.Present
import com.google.gson.Gson

/** Takes the "com.chat.live.present" broadcast the message connection sends for a gift received in a call. */
class PresentReceiver : BroadcastReceiver() {
    private var listener: OnReceiveListener? = null

    fun setOnReceiveListener(l: OnReceiveListener) {
        listener = l
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra gives a null present, and a missing call_id gives 0; with no listener
        // set, the broadcast is dropped.
        val present = intent.getStringExtra(EXTRA_PRESENT)?.let { Gson().fromJson(it, Present::class.java) }
        listener?.onReceive(intent.getIntExtra(EXTRA_CALL_ID, 0), present)
    }

    fun interface OnReceiveListener {
        fun onReceive(callId: Int, present: Present?)
    }

    companion object {
        const val ACTION = "com.chat.live.present"
        const val EXTRA_CALL_ID = "call_id"
        const val EXTRA_PRESENT = "present"
    }
}
