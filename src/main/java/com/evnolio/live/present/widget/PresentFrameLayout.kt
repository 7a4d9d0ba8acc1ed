package com.evnolio.live.present.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.present.bean.Present

/** Where the gift combo playing shows: who sent which gift, and how many so far. */
class PresentFrameLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /** The other side's name, for the gifts it sends. */
    var linkedUser: String? = null
        private set
    private val line = TextView(context).also { addView(it) }

    fun linkUser(name: String?) {
        linkedUser = name
    }

    fun show(sender: String?, present: Present, comboCount: Int) {
        line.text = context.getString(R.string.present_combo, sender ?: "", present.name ?: "", comboCount)
        visibility = VISIBLE
    }

    fun clear() {
        line.text = ""
        visibility = INVISIBLE
    }
}
