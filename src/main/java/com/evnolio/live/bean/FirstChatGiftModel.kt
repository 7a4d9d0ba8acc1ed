package com.evnolio.live.bean

/** The gift a paid chat asks for before the first message (the server's "force_gift" answer). */
class FirstChatGiftModel {
    var id: String = "0"
    var name: String? = null
    var img: String? = null
    var price: String = "0"
    var count: Int = 1
}
