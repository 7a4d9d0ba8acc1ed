/*
 * Loads images into ImageViews with Glide, which ties each load to the view's lifecycle through
 * Glide.with(iv); the overloads that take a nullable view do nothing for null. Rounded corners
 * take their radius in dp, converted to pixels by ApplicationUtil.dip2px.
 */
package com.evnolio.live.util

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

object GlideUtil {
    fun loadImage(iv: ImageView?, url: String?) {
        iv ?: return
        Glide.with(iv).load(url).into(iv)
    }

    fun loadImage(iv: ImageView?, url: String?, placeholder: Int) {
        iv ?: return
        Glide.with(iv).load(url).placeholder(placeholder).into(iv)
    }

    fun loadRectangleImage(iv: ImageView?, url: String?, radius: Int, placeholder: Int) {
        iv ?: return
        Glide.with(iv).load(url).placeholder(placeholder).transform(RoundedCorners(ApplicationUtil.dip2px(radius.toFloat()))).into(iv)
    }

    /** The image cut to a circle; the placeholder shows while it loads or when it cannot be had. */
    fun loadCircleImage(iv: ImageView?, url: String?, @DrawableRes placeholder: Int) {
        iv ?: return
        Glide.with(iv).load(url).placeholder(placeholder).error(placeholder).circleCrop().into(iv)
    }
    fun loadCircleImage(iv: ImageView, @DrawableRes res: Int) {
        // This resource overload has no null guard and no placeholder.
        Glide.with(iv).load(res).circleCrop().into(iv)
    }
}
