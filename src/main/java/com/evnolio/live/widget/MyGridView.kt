package com.evnolio.live.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

/** A grid as tall as all its rows, for use inside a scrolling page. */
class MyGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST))
    }
}
