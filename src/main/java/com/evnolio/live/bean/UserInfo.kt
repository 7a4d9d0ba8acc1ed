package com.evnolio.live.bean

/** The logged-in user's profile as the server last sent it (AppUser.getUserInfo). */
class UserInfo {
    var id: Int = 0
    var nickname: String? = null
    var sex: Int = 0
    /** Interest ids. */
    var interest: List<String>? = null
    /** The country's name. */
    var country: String? = null
    var whatsApp: String? = null
}
