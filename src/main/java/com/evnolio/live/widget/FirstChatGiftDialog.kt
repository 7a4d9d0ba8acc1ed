/*
 * Shows the gift a paid chat asks for, with its picture and a text built from its name, count and
 * price, in the theme passed in. Pressing send closes the dialog and then runs the listener, which
 * setOnActionClickListener sets and which returns the dialog for chaining.
 */
package com.evnolio.live.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.bean.FirstChatGiftModel
import com.evnolio.live.util.GlideUtil

/** The gift a paid chat asks for first: its picture, name, count and price; the button sends it. */
class FirstChatGiftDialog(context: Context, private val model: FirstChatGiftModel, themeResId: Int) : Dialog(context, themeResId) {
    private var listener: (() -> Unit)? = null

    fun setOnActionClickListener(l: () -> Unit): FirstChatGiftDialog {
        listener = l
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_first_chat_gift)
        GlideUtil.loadImage(findViewById<ImageView>(R.id.iv_present), model.img, R.drawable.ic_present)
        // The string resource takes name, count and price as its three format arguments, in that
        // order.
        findViewById<TextView>(R.id.tv_present_num).text = context.getString(R.string.first_chat_gift, model.name, model.count, model.price)
        findViewById<TextView>(R.id.tv_send).setOnClickListener {
            dismiss()
            listener?.invoke()
        }
    }
}
