/*
 * Shows queued gift banners one at a time at the top of the activity's content view, each for
 * three seconds. It is driven by messages on the main looper: SHOW appends a Trumpet, START
 * enables display, and NEXT (posted by showNext) swaps the current banner for the following one.
 * STOP drops the pending messages, the queue and the visible banner.
 */
package com.evnolio.live.present

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.present.bean.Trumpet
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * The gift banner ("trumpet") over a chat or call with the target: START starts it, SHOW queues one Trumpet
 * (sender, receiver, present, count), each shown for 3 s at the top of the window, and STOP stops it.
 */
class TrumpetHandler(activity: Activity?, @Suppress("UNUSED_PARAMETER") targetId: String) : Handler(Looper.getMainLooper()) {
    /**
     * Held weakly so that delayed messages still queued do not keep the activity reachable; once
     * it is gone, showNext does nothing.
     */
    private val activityRef = WeakReference(activity)
    private val queue = LinkedList<Trumpet>()
    /**
     * Non-null exactly while a banner added by showNext is on screen.
     */
    private var banner: TextView? = null
    private var started = false

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            START -> {
                started = true
                showNext()
            }
            SHOW -> {
                queue.add(msg.obj as Trumpet)
                // Only starts the chain when display is on and nothing is showing; otherwise the
                // pending NEXT picks the item up later.
                if (started && banner == null) showNext()
            }
            NEXT -> {
                banner?.let { (it.parent as? ViewGroup)?.removeView(it) }
                banner = null
                showNext()
            }
            STOP -> {
                // Cancels the pending NEXT so no banner comes back after stopping.
                removeCallbacksAndMessages(null)
                queue.clear()
                banner?.let { (it.parent as? ViewGroup)?.removeView(it) }
                banner = null
                started = false
            }
        }
    }

    private fun showNext() {
        val activity = activityRef.get() ?: return
        // With an empty queue nothing is shown and banner stays null, so the next SHOW restarts
        // the chain.
        val trumpet = queue.poll() ?: return
        if (activity.isFinishing) return
        val view = TextView(activity)
        view.text = activity.getString(R.string.trumpet_text, trumpet.sender, trumpet.receiver, trumpet.present, trumpet.count)
        view.setBackgroundColor(Color.parseColor("#CC000000"))
        view.setTextColor(Color.WHITE)
        view.setPadding(24, 12, 24, 12)
        activity.findViewById<FrameLayout>(android.R.id.content)
                .addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        banner = view
        // Schedules this banner's removal; NEXT then shows the next item, so banners chain until
        // the queue runs out.
        sendEmptyMessageDelayed(NEXT, 3000)
    }

    companion object {
        const val START = 4385
        const val SHOW = 4386
        const val NEXT = 4387
        const val STOP = 4388
    }
}
