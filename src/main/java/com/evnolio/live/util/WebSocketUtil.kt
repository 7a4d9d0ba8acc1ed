package com.evnolio.live.util

// placeholder: NAV writes this
class WebSocketUtil {
    fun login() {}

    companion object {
        private val instance = WebSocketUtil()
        fun getInstance(): WebSocketUtil = instance
    }
}
