package com.evnolio.live.bean

/** A user this user follows (user/follow_list.php). */
class FollowUser {
    var id: String? = null
    var nickname: String? = null
}
