/*
 * A single-field text dialog that subclasses extend. The title and starting text are set before
 * the dialog is shown and read once in onCreate, and the title row is hidden when no title was
 * set. On confirm, the subclass hook runs first, then the listener gets index 1 with the text, and
 * then the dialog closes.
 */
package com.evnolio.live.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import com.evnolio.live.R

/**
 * A text input: on confirm the listener gets 1 (the confirm button) and the text, and the dialog closes.
 */
open class InputDialog(context: Context) : Dialog(context) {
    private var title: String? = null
    /**
     * Protected so subclasses can preset the field's text before the dialog is shown.
     */
    protected var text: String? = null
    private var listener: ((index: Int, content: CharSequence?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_input)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = title
        tvTitle.visibility = if (title == null) View.GONE else View.VISIBLE
        val input = findViewById<EditText>(R.id.et_input)
        input.setText(text)
        findViewById<View>(R.id.tv_confirm).setOnClickListener {
            // onConfirm runs before the listener, so any label a subclass fills is already updated
            // when the listener is called.
            onConfirm(input.text)
            listener?.invoke(1, input.text)
            dismiss()
        }
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setListener(listener: (index: Int, content: CharSequence?) -> Unit): InputDialog {
        this.listener = listener
        return this
    }

    /** Called with the text when the user confirms. */
    protected open fun onConfirm(content: CharSequence) {
    }
}
