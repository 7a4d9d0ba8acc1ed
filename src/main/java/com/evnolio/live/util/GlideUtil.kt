package com.evnolio.live.util

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide

object GlideUtil {
    fun loadImage(iv: ImageView?, url: String?) {
        iv ?: return
        Glide.with(iv).load(url).into(iv)
    }

    /** The image cut to a circle; the placeholder shows while it loads or when it cannot be had. */
    fun loadCircleImage(iv: ImageView?, url: String?, @DrawableRes placeholder: Int) {
        iv ?: return
        Glide.with(iv).load(url).placeholder(placeholder).error(placeholder).circleCrop().into(iv)
    }
}
