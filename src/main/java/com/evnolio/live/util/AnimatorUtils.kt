package com.evnolio.live.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View

/** The animations that bring a view (the free call countdown) into sight. */
object AnimatorUtils {
    fun getAlphaAnim(view: View): Animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(500)

    fun getScaleAnim(view: View): Animator = AnimatorSet().apply {
        playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 0.5f, 1f), ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.5f, 1f))
        duration = 500
    }
}
