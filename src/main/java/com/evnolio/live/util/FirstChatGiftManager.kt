package com.evnolio.live.util

/** The first-chat gift offer: the users this app start has already sent a first gift to. */
class FirstChatGiftManager private constructor() {
    private val sendGiftIds = ArrayList<String>()

    @Synchronized
    fun clearList() {
        sendGiftIds.clear()
    }

    @Synchronized
    fun addSendGiftId(userId: String) {
        if (userId !in sendGiftIds) sendGiftIds.add(userId)
    }

    companion object {
        private val instance = FirstChatGiftManager()

        fun getInstance() = instance
    }
}
