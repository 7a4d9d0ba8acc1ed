package com.evnolio.live.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatButton

/**
 * The hold-to-talk button: pressing starts a recording, releasing stops it; sliding up off the button marks it to be
 * cancelled (and back down to be kept). In the last 10 s of the 60 s limit the time left is reported each second, and
 * at the limit the recording stops.
 */
class RecordRectButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    private var listener: OnRecordListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var pressedAt = 0L
    private var recording = false

    private val tick = object : Runnable {
        override fun run() {
            val left = (MAX_MILLIS - (System.currentTimeMillis() - pressedAt) + 999) / 1000
            if (left <= 0) {
                stop()
                return
            }
            if (left <= 10) listener?.onRecordTimeout(left)
            handler.postDelayed(this, 1000)
        }
    }

    fun setRecordListener(l: OnRecordListener) {
        listener = l
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                recording = true
                pressedAt = System.currentTimeMillis()
                isPressed = true
                listener?.onRecordStart()
                handler.postDelayed(tick, 1000)
            }
            MotionEvent.ACTION_MOVE -> if (recording) listener?.onRecordCancelable(event.y < -CANCEL_DISTANCE * resources.displayMetrics.density)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (recording) stop()
        }
        return true
    }

    private fun stop() {
        recording = false
        isPressed = false
        handler.removeCallbacks(tick)
        listener?.onRecordStop()
    }

    interface OnRecordListener {
        fun onRecordStart()
        fun onRecordStop()
        fun onRecordTimeout(time: Long)
        fun onRecordCancelable(canceled: Boolean)
    }

    private companion object {
        const val MAX_MILLIS = 60_000L
        /** How far above the button (dp) the finger cancels. */
        const val CANCEL_DISTANCE = 50
    }
}
