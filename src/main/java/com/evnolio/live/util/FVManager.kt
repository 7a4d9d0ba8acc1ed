package com.evnolio.live.util

/** The anchor's recorded video that a group call may play instead of a live call: its local file, once there is one. */
object FVManager {
    @JvmStatic
    var videoPath: String? = null
}
