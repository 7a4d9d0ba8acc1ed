/*
 * Shows a dialog fragment, built on BaseDialogFragment, whose data-bound layout displays the app's
 * name description. Touches outside it do not close it. Its commit button only forwards to an
 * optional CallBack and never dismisses the dialog, so closing it is left to whoever supplies the
 * callback.
 */
package com.evnolio.live.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.databinding.DialogMessageBinding
import com.evnolio.live.fragment.BaseDialogFragment

class MessageDialog : BaseDialogFragment() {
    override val layoutId: Int
        protected get() = R.layout.dialog_message

    override val isOutsideTouchable: Boolean
        get() = false
    private var callBack: CallBack? = null

    fun setCallBack(callBack: CallBack?) {
        this.callBack = callBack
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initView(savedInstanceState: Bundle?) {}
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! throws if the fragment's root view was not inflated from a data-binding layout.
        val binding: DialogMessageBinding = DataBindingUtil.bind((requireView()))!!
        binding.setAppName(PMLokApp.getInstance().getAppNameDesc())
        requireView()
            .findViewById<TextView>(R.id.tv_commit)
            .setOnClickListener(View.OnClickListener { onCommitClick(this@MessageDialog, it) })
    }

    private fun onCommitClick(dialog: MessageDialog, view: View) {
        // With no callback set, tapping commit does nothing at all.
        if (dialog.callBack != null) dialog.callBack!!.onCallBack()
    }

    interface CallBack {
        fun onCallBack()
    }
}
