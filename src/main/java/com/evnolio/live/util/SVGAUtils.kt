// PLACEHOLDER: the drive-mall helper owns SVGAUtils; lead drops this at merge
package com.evnolio.live.util

import android.content.Context
import com.evnolio.live.present.bean.Present
import com.opensource.svgaplayer.SVGAImageView

class SVGAUtils {
    fun addGiftData(present: Present, view: SVGAImageView, ctx: Context) {}

    companion object {
        private val instance = SVGAUtils()

        fun getInstance() = instance
    }
}
