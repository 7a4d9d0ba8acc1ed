package com.evnolio.live.bean

/** A photo of the user's album: from photos.php, or picked on the device and not yet uploaded. */
class AlbumUser {
    var id: String? = null
    var uid: String? = null
    var name: String? = null
    var path: String? = null
    var thumb: String? = null
    var ctime: String? = null
    var hits: String? = null
    var status: String? = null
}
