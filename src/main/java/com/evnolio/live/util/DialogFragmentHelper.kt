package com.evnolio.live.util

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

object DialogFragmentHelper {
    /** Shows the dialog under its class name as tag. */
    fun showDialogFragment(fm: FragmentManager, dialog: DialogFragment?) {
        dialog ?: return
        dialog.show(fm, dialog.javaClass.name)
    }

    /** Closes the dialog shown under the tag, if it is showing. */
    fun closeDialog(fm: FragmentManager, tag: String) {
        (fm.findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
    }
}
