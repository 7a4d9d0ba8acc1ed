package com.evnolio.live.widget

import android.content.Context
import android.widget.TextView

/** Edits a nickname: on confirm the text goes into the attached label. */
class NickDialog(context: Context) : InputDialog(context) {
    private var label: TextView? = null

    fun attachTargetLabel(label: TextView) {
        this.label = label
    }

    fun setNickName(nick: String) {
        text = nick
    }

    override fun onConfirm(content: CharSequence) {
        label?.text = content.toString()
    }
}
