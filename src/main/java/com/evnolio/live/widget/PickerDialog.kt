/*
 * Shows the options on a wheel that starts at the chosen index. On confirm it writes the selected
 * option's text into the attached label and closes. The options, index, title and label must be
 * set before the dialog is shown, because onCreate reads them once.
 */
package com.evnolio.live.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.NumberPicker
import android.widget.TextView
import com.evnolio.live.R

/** Picks one of the options: on confirm the chosen option's text goes into the attached label. */
class PickerDialog(context: Context) : Dialog(context) {
    private var label: TextView? = null
    private var title: String? = null
    private var options: Array<String?> = arrayOf()
    private var value = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_picker)
        findViewById<TextView>(R.id.tv_title).text = title
        val picker = findViewById<NumberPicker>(R.id.np_options)
        // The range 0 to size−1 maps each picker value to one option: three options give values 0,
        // 1 and 2, and picker.value then indexes the options array directly on confirm.
        picker.displayedValues = options
        picker.minValue = 0
        picker.maxValue = options.size - 1
        picker.value = value
        // Without wrapping, the wheel stops at the first and last option instead of cycling.
        picker.wrapSelectorWheel = false
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            label?.text = options[picker.value]
            dismiss()
        }
    }

    fun attachTargetLabel(label: TextView) {
        this.label = label
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun initData(options: Array<String?>) {
        this.options = options
    }

    fun setValue(index: Int) {
        value = index
    }
}
