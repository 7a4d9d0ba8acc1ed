/*
 * Asks whether to send the gift that opens a charged photo, with two buttons mapped to index 0
 * (send) and 1 (cancel). setPresentIcon and setPresentNum look up views in the layout that
 * onCreate sets, so they are meant to be called once the dialog is shown. setActionClickListener
 * returns the dialog so calls can be chained.
 */
package com.evnolio.live.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.util.GlideUtil

/** Asks for the gift that opens a charged photo: index 0 sends it, 1 declines; either closes the dialog. */
class ChatPhotoDialog(context: Context) : Dialog(context) {
    private var listener: ((index: Int) -> Unit)? = null

    fun setActionClickListener(l: (index: Int) -> Unit): ChatPhotoDialog {
        listener = l
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_chat_photo)
        findViewById<TextView>(R.id.tv_send).setOnClickListener { act(0) }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { act(1) }
    }

    /**
     * Dismisses before calling the listener, so whatever the listener does next happens with this
     * dialog already gone.
     */
    private fun act(index: Int) {
        dismiss()
        listener?.invoke(index)
    }

    fun setPresentIcon(url: String?) {
        GlideUtil.loadImage(findViewById<ImageView>(R.id.iv_present), url, R.drawable.ic_present)
    }

    fun setPresentNum(count: Int) {
        findViewById<TextView>(R.id.tv_present_num).text = "x$count"
    }
}
