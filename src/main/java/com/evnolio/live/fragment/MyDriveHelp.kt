/*
 * Explains the drive mall and My drives; OK only closes it.
 */
package com.evnolio.live.fragment

import android.os.Bundle
import android.view.View
import com.evnolio.live.R

/** How the drive mall and My drives work. */
class MyDriveHelp : BaseDialogFragment() {
    override val layoutId: Int
        get() = R.layout.dialog_my_drive_help

    override fun initView(savedInstanceState: Bundle?) {
        requireView().findViewById<View>(R.id.tv_ok).setOnClickListener { dismiss() }
    }

    companion object {
        fun newInstance() = MyDriveHelp()
    }
}
