/*
 * Builds a dialog with a title and one tappable row per item. The layouts passed in must hold a
 * tv_title TextView and an ll_items LinearLayout, and the row layout's root must be a TextView.
 * The setters return the dialog so they can be chained, and they must be called before show
 * because onCreate reads them once.
 */
package com.evnolio.live.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.evnolio.live.R

/** A titled list of actions; a tap closes it and reports the action's index. Other layouts may hold the same views. */
open class PhotoDialog(
    context: Context,
    private val layout: Int = R.layout.dialog_photo,
    private val itemLayout: Int = R.layout.item_photo_action
) : Dialog(context) {
    private var title: String? = null
    private var items: Array<String> = emptyArray()
    private var listener: ((which: Int) -> Unit)? = null

    fun setTitle(title: String): PhotoDialog {
        this.title = title
        return this
    }

    fun setItems(items: Array<String>): PhotoDialog {
        this.items = items
        return this
    }

    fun setOnActionClickListener(l: (which: Int) -> Unit): PhotoDialog {
        listener = l
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(layout)
        findViewById<TextView>(R.id.tv_title).text = title
        val list = findViewById<LinearLayout>(R.id.ll_items)
        // Each row's click handler keeps its own index, so tapping the third item reports 2. The
        // dialog closes before the listener runs. With no items, only the title appears.
        items.forEachIndexed { which, item ->
            val row = LayoutInflater.from(context).inflate(itemLayout, list, false) as TextView
            row.text = item
            row.setOnClickListener {
                dismiss()
                listener?.invoke(which)
            }
            list.addView(row)
        }
    }
}
