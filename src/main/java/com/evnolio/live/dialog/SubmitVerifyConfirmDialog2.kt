/*
 * A confirmation dialog with no title and one confirm button, which back press cannot close.
 * Tapping confirm calls the optional listener and then dismisses.
 */
package com.evnolio.live.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import com.evnolio.live.R

//提交认证信息确认弹框
class SubmitVerifyConfirmDialog2 : Dialog {
    private var clickListener: OnDialogClickListener? = null

    constructor(context: Context) : super(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.dialog_submit_verify_confirm)
        this.setupViews()
    }

    fun setOnDialogClickListener(onDialogClickListener: OnDialogClickListener?) {
        clickListener = onDialogClickListener
    }

    private fun setupViews() {
        // Only the confirm button closes the dialog.
        this.setCancelable(false)
        // An empty BitmapDrawable replaces the default window background.
        this.window!!.setBackgroundDrawable(BitmapDrawable())
        val tvConfirm: TextView = findViewById<TextView>(R.id.tv_confirm)
        tvConfirm.setOnClickListener(fun(view: View) { this.onConfirmClick(view) })
    }

    private fun onConfirmClick(v: View) {
        try {
            // The listener is read at click time, so it can be set before or after show. With none
            // set, the dialog just closes.
            if (null != clickListener) {
                this.clickListener!!.onConfirm()
            }
            this.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    interface OnDialogClickListener {
        fun onConfirm()
    }
}
