package com.evnolio.live.util

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide

object GlideUtil {
    fun loadImage(iv: ImageView?, url: String?) {
        iv ?: return
        Glide.with(iv).load(url).into(iv)
    }

    /** The image at url cut to a circle, or the placeholder while loading and when there is none. */
    fun loadCircleImage(iv: ImageView, url: String?, @DrawableRes placeholder: Int) {
        Glide.with(iv).load(url).placeholder(placeholder).error(placeholder).circleCrop().into(iv)
    }

    fun loadCircleImage(iv: ImageView, @DrawableRes res: Int) {
        Glide.with(iv).load(res).circleCrop().into(iv)
    }
}
