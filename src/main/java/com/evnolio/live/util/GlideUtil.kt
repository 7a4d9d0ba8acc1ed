package com.evnolio.live.util

import android.widget.ImageView
import com.bumptech.glide.Glide

object GlideUtil {
    fun loadImage(iv: ImageView?, url: String?) {
        iv ?: return
        Glide.with(iv).load(url).into(iv)
    }
}
