package com.evnolio.live.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import com.evnolio.live.R

/** A note to go with a gift request: confirming closes it and reports index 1 with the text typed. */
class InputDialog(context: Context) : Dialog(context) {
    private var listener: ((index: Int, content: CharSequence?) -> Unit)? = null

    fun setListener(l: (index: Int, content: CharSequence?) -> Unit): InputDialog {
        listener = l
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_input)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dismiss()
            listener?.invoke(1, findViewById<EditText>(R.id.et_content).text)
        }
    }
}
