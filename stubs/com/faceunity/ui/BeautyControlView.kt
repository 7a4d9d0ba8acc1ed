/*
 * Stand-in for FaceUnity's beauty panel (com.faceunity.ui.BeautyControlView, not served): a slider for each beauty
 * parameter, which tells the renderer of each change; saveParameter keeps the values for the next time.
 */
package com.faceunity.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.faceunity.OnFUControlListener

/**
 * One 0..100 slider per PARAMS name, started from its saved value (50 if none); the listener hears
 * progress/100 on each change and every value when set, and saveParameter stores them.
 */
class BeautyControlView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val prefs = context.getSharedPreferences("beauty_parameters", Context.MODE_PRIVATE)
    private val bars = LinkedHashMap<String, SeekBar>()
    private var listener: OnFUControlListener? = null

    init {
        orientation = VERTICAL
        for (name in PARAMS) {
            addView(TextView(context).apply { text = name })
            val bar = SeekBar(context).apply {
                max = 100
                progress = prefs.getInt(name, 50)
                tag = name
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        listener?.onParamChanged(name, progress / 100f)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })
            }
            bars[name] = bar
            addView(bar)
        }
    }

    fun setOnFUControlListener(l: OnFUControlListener) {
        listener = l
        for ((name, bar) in bars) l.onParamChanged(name, bar.progress / 100f)
    }

    fun saveParameter() {
        val editor = prefs.edit()
        for ((name, bar) in bars) editor.putInt(name, bar.progress)
        editor.apply()
    }

    companion object {
        val PARAMS = listOf("blur_level", "color_level", "red_level", "eye_enlarging", "cheek_thinning")
    }
}
