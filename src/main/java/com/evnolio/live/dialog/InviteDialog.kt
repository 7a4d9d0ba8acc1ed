/*
 * Shows a title-less dialog with a gold count and an image loaded from a URL, both given to the
 * constructor. On creation it fills the layout and swaps the content text for an alternate string
 * when either the shared session's free-call flag or the user's remaining share-award count is
 * zero. It wires two buttons. The close area calls onNoClick and the invite button calls onClick
 * on the optional listener, and each then dismisses the dialog. The listener is read at tap time,
 * so it can be set after the dialog is shown.
 */
package com.evnolio.live.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.bean.Session
import com.evnolio.live.util.GlideUtil

class InviteDialog : Dialog {
    val count: String
    val url: String
    fun setOnDialogClickListener(listener: OnDialogClickListener?) {
        clickListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_invite)
        initViews()
    }

    private var clickListener: OnDialogClickListener? = null

    private fun initViews() {
        // Back presses and outside taps do not close it, so the two buttons are the only way out.
        setCancelable(false)
        // An empty BitmapDrawable draws nothing, so it replaces the window's default background
        // and only the layout itself is visible.
        window!!.setBackgroundDrawable(BitmapDrawable())
        findViewById<TextView>(R.id.tv_rmb_count).text = context.getString(R.string.congra_get_gold, count)
        GlideUtil.loadImage(findViewById<ImageView>(R.id.iv_rmb), url)
        val user = AppUser.getInstance().user
        // Either value being zero is enough to show the alternate text; otherwise the layout's own
        // text stays.
        if (Session.Intance.share.share_free_call==0 || user.remain_share_award_times == 0) {
            findViewById<TextView>(R.id.tvContent).text = context.getString(R.string.hint_sign_2)
        }
        findViewById<RelativeLayout>(R.id.iv_close_invite).setOnClickListener(
            View.OnClickListener { onCancelClick(this@InviteDialog, it) },
        )
        findViewById<TextView>(R.id.tv_invite).setOnClickListener(
            View.OnClickListener { onConfirmClick(this@InviteDialog, it) },
        )
    }

    private fun onCancelClick(dialog: InviteDialog, view: View) {
        // Without a listener the tap still dismisses the dialog.
        if (dialog.clickListener != null) dialog.clickListener!!.onNoClick()
        dialog.dismiss()
    }

    private fun onConfirmClick(dialog: InviteDialog, view: View) {
        if (dialog.clickListener != null) dialog.clickListener!!.onClick()
        dialog.dismiss()
    }

    interface OnDialogClickListener {
        fun onNoClick()
        fun onClick()
    }

    constructor(context: Context, count: String, url: String) : super(context) {
        this.count = count
        this.url = url
    }
}
