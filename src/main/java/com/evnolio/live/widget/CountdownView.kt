/*
 * Counts down whole seconds on the view's own message queue and shows them through
 * TimeUtil.formatTotalView. startCountDown cancels any running tick, shows the starting value and
 * schedules a tick every second. Each tick removes one second, and at 0 it calls the listener once
 * instead of scheduling another tick.
 */
package com.evnolio.live.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.evnolio.live.util.TimeUtil

/** Shows the free call time left ("mm:ss"), counting down each second. */
class CountdownView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var left = 0
    private var listener: OnCountdownEndListener? = null
    private val tick = object : Runnable {
        override fun run() {
            setTime(left - 1)
            if (left > 0) postDelayed(this, 1000) else listener?.onEnd()
        }
    }

    fun startCountDown(millis: Long, listener: OnCountdownEndListener?) {
        this.listener = listener
        removeCallbacks(tick)
        // Milliseconds are truncated: 4,500 ms starts at 4. Anything under 1,000 ms shows 0, no
        // tick is posted, and the listener is never called.
        setTime((millis / 1000).toInt())
        if (left > 0) postDelayed(tick, 1000)
    }

    fun setTime(seconds: Int) {
        // Negative values are shown as 0.
        left = maxOf(seconds, 0)
        text = TimeUtil.formatTotalView(left)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    fun interface OnCountdownEndListener {
        fun onEnd()
    }
}
