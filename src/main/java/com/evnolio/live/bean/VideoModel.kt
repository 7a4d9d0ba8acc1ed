package com.evnolio.live.bean

/** A video of the user's list, from video_list.php. */
class VideoModel {
    var id: Int = 0
    var url: String? = null
}
