package com.evnolio.live.bean

/** A user who signed up with the logged-in user's invite, from invite_list.php. */
class Invite {
    var id: Int = 0
    var nickname: String? = null
    /** What the invite earned. */
    var award: Int = 0
}
