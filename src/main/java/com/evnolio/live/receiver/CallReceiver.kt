package com.evnolio.live.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evnolio.live.bean.Call

/** Takes the "com.chat.live.call" broadcast the message connection sends for a call offered to this user. */
class CallReceiver : BroadcastReceiver() {
    private var listener: OnCallListener? = null

    fun setOnCallListener(l: OnCallListener) {
        listener = l
    }

    override fun onReceive(context: Context, intent: Intent) {
        listener?.onCall(intent.getSerializableExtra(EXTRA_CALL) as Call?)
    }

    fun interface OnCallListener {
        fun onCall(call: Call?)
    }

    companion object {
        const val ACTION = "com.chat.live.call"
        const val EXTRA_CALL = "call"
    }
}
