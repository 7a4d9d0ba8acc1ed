/*
 * Keeps a vertical log of gift and message lines and adds each new line at the bottom. Once
 * MAX_LINES lines are shown, each new line drops the oldest.
 */
package com.evnolio.live.present

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.bean.LoggerMessageModel
import com.evnolio.live.present.bean.Present

/** The in-call log: the last lines of gifts and messages, newest at the bottom. */
class Logger(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }

    fun log(name: String?, present: Present) {
        // A null sender or gift name becomes an empty string in the formatted line.
        add(context.getString(R.string.log_present, name ?: "", present.name ?: "", present.count))
    }

    fun log(message: LoggerMessageModel) {
        add(context.getString(R.string.log_message, message.name ?: "", message.text))
    }

    private fun add(text: String) {
        // At 6 lines the top one is removed before adding, so at most 6 lines are ever shown.
        if (childCount == MAX_LINES) removeViewAt(0)
        addView(TextView(context).apply { this.text = text })
    }

    companion object {
        const val MAX_LINES = 6
    }
}
