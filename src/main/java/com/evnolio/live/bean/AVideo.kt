package com.evnolio.live.bean

import java.io.Serializable

/** The other side of a call: who it is and its prices a minute (gold). */
class AVideo : Serializable {
    var id: String = ""
    var name: String? = null
    var remarks: String? = null
    var avatar: String? = null
    var level: Int = 0
    var sex: Int = 0
    var videoPrice: Int = 0
    var audioPrice: Int = 0
}
