package com.evnolio.live.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * Inflates layoutId, places the window by gravity and animations, then calls initView.
 */
abstract class BaseDialogFragment : DialogFragment() {
    protected abstract val layoutId: Int

    open val isOutsideTouchable: Boolean
        get() = true

    open fun getGravity(): Int = Gravity.CENTER

    open fun getWindowAnimations(): Int = 0

    abstract fun initView(savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(isOutsideTouchable)
        // a dialog that outside touches don't close is not closed by the back key either
        if (!isOutsideTouchable) isCancelable = false
        dialog?.window?.let {
            it.setGravity(getGravity())
            if (getWindowAnimations() != 0) it.setWindowAnimations(getWindowAnimations())
        }
    }
}
