package com.evnolio.live.bean

/**
 * An ask for a mount (mall/ask_list.php, mall/send_list.php): user_id and nickname are the other user, id the
 * ask, which a send answers; is_initiative is 1 where this user made the ask.
 */
class MallSendList {
    var id: String? = null
    var user_id: String? = null
    var nickname: String? = null
    var mall_id: String? = null
    var name: String? = null
    var days: String? = null
    var price: String? = null
    var is_initiative: Int = 0
}
