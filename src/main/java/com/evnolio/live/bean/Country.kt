package com.evnolio.live.bean

// placeholder: NAV writes this
class Country {
    var id: Int = 0
    var country_name: String? = null
    var num: String? = null
}
