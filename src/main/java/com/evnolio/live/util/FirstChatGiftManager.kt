package com.evnolio.live.util

import com.evnolio.live.bean.FirstChatGiftModel
import com.google.gson.Gson

/** The first-chat gift offer: the users this app start has already sent a first gift to. */
class FirstChatGiftManager private constructor() {
    private val sendGiftIds = ArrayList<String>()

    /** The gift a paid chat asks for first (the server's first_chat_gift.php); null until loaded. */
    @Volatile
    var giftModel: FirstChatGiftModel? = null
        private set

    /** The user is sending chat messages: the first-chat gift is loaded, once, for a "force_gift" answer. */
    fun setHasMessageCount(count: Int) {
        if (count <= 0 || giftModel != null) return
        AppAsyncHttpHelper.httpsGet("/app/paycall/first_chat_gift.php", null) { ok, json ->
            val msg = json?.optJSONObject("data")?.optJSONObject("msg")
            if (ok && msg != null) giftModel = Gson().fromJson(msg.toString(), FirstChatGiftModel::class.java)
        }
    }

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
