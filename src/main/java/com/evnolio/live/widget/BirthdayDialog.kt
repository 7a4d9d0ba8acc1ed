/*
 * Lets the user pick a date no later than today and returns it as a "yyyy-MM-dd" string. The
 * caller sets the title, the target label and the listener before showing the dialog, because
 * onCreate reads them once when it builds the views. On confirm the date is written to the label,
 * passed to the listener, and then the dialog closes.
 */
package com.evnolio.live.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.DatePicker
import android.widget.TextView
import com.evnolio.live.R
import java.util.Locale

/**
 * A date picker: on confirm the chosen date ("yyyy-MM-dd") goes into the attached label and to the listener.
 */
class BirthdayDialog(context: Context) : Dialog(context) {
    private var label: TextView? = null
    private var title: String? = null
    private var onDateSet: ((date: String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_birthday)
        findViewById<TextView>(R.id.tv_title).text = title
        val picker = findViewById<DatePicker>(R.id.date_picker)
        // Caps the picker at the current moment, so no future date can be chosen.
        picker.maxDate = System.currentTimeMillis()
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // DatePicker months count from 0, hence the +1: 5 March 1998 has month 2 and becomes
            // "1998-03-05". Locale.US keeps the digits Western.
            val date = String.format(Locale.US, "%04d-%02d-%02d", picker.year, picker.month + 1, picker.dayOfMonth)
            label?.text = date
            onDateSet?.invoke(date)
            dismiss()
        }
    }

    fun attachTargetLabel(label: TextView) {
        this.label = label
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setOnDateSet(listener: (date: String) -> Unit) {
        onDateSet = listener
    }
}
