/*
 * Stand-in for Agora's video settings (io.agora.rtc.video, see io.agora.rtc.RtcEngine): a view to render a user's
 * video on, and the encoder's configuration. No video is encoded or rendered here.
 */
package io.agora.rtc.video

import android.view.View

class VideoCanvas(@JvmField val view: View?, @JvmField val renderMode: Int, @JvmField val uid: Int) {
    companion object {
        const val RENDER_MODE_HIDDEN = 1
    }
}

class VideoEncoderConfiguration(
    @JvmField val dimensions: VideoDimensions,
    @JvmField val frameRate: FRAME_RATE,
    @JvmField val bitrate: Int,
    @JvmField val orientationMode: ORIENTATION_MODE
) {
    class VideoDimensions(@JvmField val width: Int, @JvmField val height: Int)

    enum class FRAME_RATE(val value: Int) { FRAME_RATE_FPS_15(15) }

    enum class ORIENTATION_MODE { ORIENTATION_MODE_FIXED_PORTRAIT }

    companion object {
        @JvmField
        val VD_640x360 = VideoDimensions(640, 360)
        const val STANDARD_BITRATE = 0
    }
}
