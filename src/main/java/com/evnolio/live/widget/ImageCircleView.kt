/*
 * Clips the image to an oval that fills the view, which is a circle when the view is square. The
 * outline reads the view's current width and height each time it is asked for, so it follows size
 * changes.
 */
package com.evnolio.live.widget

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView

/** An image shown in a circle (the chat header's avatar). */
class ImageCircleView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        clipToOutline = true
    }
}
