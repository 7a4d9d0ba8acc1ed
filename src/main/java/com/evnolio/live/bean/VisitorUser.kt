package com.evnolio.live.bean

/** A user who opened the logged-in user's details, from visitor_list.php. */
class VisitorUser {
    var id: Int = 0
    var nickname: String? = null
    var head_image: String? = null
    var sex: Int = 0
}
