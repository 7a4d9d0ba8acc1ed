package com.evnolio.live.present.bean

/**
 * A gift as the server lists it (gifts.php: data.msg.normal / special); type 1 is a backpack gift.
 */
class Present {
    var id: Int = 0
    var name: String? = null
    var img: String? = null
    /** The gift's SVGA animation, if it has one. */
    var svga: String? = null
    var price: Int = 0
    var count: Int = 0
    var type: Int = 0
    var hits: Int = 0
    var senderUid: Int = 0
}
