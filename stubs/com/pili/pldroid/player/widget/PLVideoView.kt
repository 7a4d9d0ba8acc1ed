/*
 * Stand-in for PLDroidPlayer's video view (com.pili.pldroid.player.widget.PLVideoView, not served): the platform's
 * VideoView, with the volume and aspect-ratio calls the app makes. The aspect ratio is kept; the platform view lays
 * the video out its own way.
 */
package com.pili.pldroid.player.widget

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.widget.VideoView

class PLVideoView(context: Context, attrs: AttributeSet? = null) : VideoView(context, attrs) {
    private var player: MediaPlayer? = null
    private var volume = floatArrayOf(1f, 1f)
    var displayAspectRatio = 0
        private set

    init {
        setOnPreparedListener {
            player = it
            it.setVolume(volume[0], volume[1])
        }
    }

    fun setVolume(left: Float, right: Float) {
        volume = floatArrayOf(left, right)
        player?.setVolume(left, right)
    }

    fun setDisplayAspectRatio(ratio: Int) {
        displayAspectRatio = ratio
    }
}
