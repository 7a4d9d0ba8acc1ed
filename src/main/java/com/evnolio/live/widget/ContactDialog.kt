package com.evnolio.live.widget

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.evnolio.live.R

/**
 * Edits a contact of at most maxLength characters and whether it is kept private: on confirm the contact goes into
 * the message label, and the status label shows public or private with its flag (0 public, 1 private) as tag.
 */
class ContactDialog(context: Context, private val maxLength: Int) : InputDialog(context) {
    private var msgLabel: TextView? = null
    private var statusLabel: TextView? = null
    private var protectedOn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<EditText>(R.id.et_input).filters = arrayOf(InputFilter.LengthFilter(maxLength))
        val switch = findViewById<CompoundButton>(R.id.sw_protected)
        switch.visibility = View.VISIBLE
        switch.isChecked = protectedOn
    }

    fun attachTargetLabelMsg(label: TextView?) {
        msgLabel = label
    }

    fun attachTargetLabelStatus(label: TextView) {
        statusLabel = label
    }

    fun setMsg(msg: String) {
        text = msg
    }

    fun switchOpenProtected(open: Boolean) {
        protectedOn = open
    }

    override fun onConfirm(content: CharSequence) {
        msgLabel?.text = content.toString()
        val private = findViewById<CompoundButton>(R.id.sw_protected).isChecked
        statusLabel?.setText(if (private) R.string.private_word else R.string.public_word)
        statusLabel?.tag = if (private) 1 else 0
    }
}
