package com.evnolio.live.util

/** The first-chat gift offer: the users this app start has already sent a first gift to. */
class FirstChatGiftManager private constructor() {
    private val sendGiftIds = ArrayList<String>()

    @Synchronized
    fun clearList() {
        sendGiftIds.clear()
    }

    companion object {
        private val instance = FirstChatGiftManager()

        fun getInstance() = instance
    }
}
