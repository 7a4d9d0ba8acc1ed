// PLACEHOLDER: the drive-mall helper owns the SVGA player stand-in; lead drops this at merge
package com.opensource.svgaplayer

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class SVGAImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs)
