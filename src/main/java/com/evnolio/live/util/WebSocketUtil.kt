package com.evnolio.live.util

import com.evnolio.live.AppUser

/**
 * The app's message connection. The local server replacement has no socket, so this is a plain stand-in: it keeps
 * which user the connection is logged in as.
 */
class WebSocketUtil private constructor() {
    @Volatile
    var loginUid = 0
        private set

    fun login() {
        loginUid = AppUser.getInstance().user.id
    }

    companion object {
        private val instance = WebSocketUtil()

        fun getInstance() = instance
    }
}
