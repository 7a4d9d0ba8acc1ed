package com.evnolio.live.bean

/** An interest from interest_config.php. */
class Interest {
    var id: Int = 0
    var name: String? = null
}
