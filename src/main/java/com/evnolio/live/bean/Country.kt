package com.evnolio.live.bean

/** A country from country_list.php or nickname.php: its id, name and dialling code. */
class Country {
    var id: Int = 0
    var country_name: String? = null
    var num: String? = null
}
