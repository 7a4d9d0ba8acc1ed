package com.evnolio.live.present

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.evnolio.live.AppUser
import com.evnolio.live.present.bean.Present
import com.evnolio.live.present.widget.PresentFrameLayout

/**
 * Plays the gifts of a call in its frame. The same gift from the same sender within COMBO_WINDOW of the last one goes
 * on the combo playing, whose count adds up; any other gift starts a new combo. Each gift goes to OnComboStart once.
 */
class Executor private constructor(private val onComboStart: OnComboStart, private val frame: PresentFrameLayout) {
    private val handler = Handler(Looper.getMainLooper())
    private var comboGift = 0
    private var comboSender = 0
    private var comboCount = 0
    private val end = Runnable {
        comboGift = 0
        comboCount = 0
        frame.clear()
    }

    fun execute(present: Present) {
        val sender = if (present.senderUid == 0) AppUser.getInstance().user.id else present.senderUid
        if (comboCount > 0 && present.id == comboGift && sender == comboSender) {
            comboCount += present.count
        } else {
            comboGift = present.id
            comboSender = sender
            comboCount = present.count
        }
        onComboStart.onComboStart(present)
        val name = if (sender == AppUser.getInstance().user.id) AppUser.getInstance().user.name else frame.linkedUser
        frame.show(name, present, comboCount)
        handler.removeCallbacks(end)
        handler.postDelayed(end, COMBO_WINDOW)
    }

    interface OnComboStart {
        fun onComboStart(present: Present)
    }

    class ExecutorBuilder {
        fun build(context: Activity, onComboStart: OnComboStart, frame: PresentFrameLayout) = Executor(onComboStart, frame)
    }

    companion object {
        const val COMBO_WINDOW = 3000L
    }
}
