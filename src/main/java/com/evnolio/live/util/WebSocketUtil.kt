package com.evnolio.live.util

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.evnolio.live.AppUser
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.AVideo
import com.evnolio.live.bean.Call
import com.evnolio.live.bean.ChatMessage
import com.evnolio.live.bean.ChatUser
import com.evnolio.live.bean.events.RequestGiftEvent
import com.evnolio.live.db.utils.DaoUtils
import com.evnolio.live.config.PayConfig
import com.evnolio.live.present.bean.Present
import com.evnolio.live.receiver.PresentReceiver
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The app's message connection: a WebSocket to the socket its server names (/app/im/socket.php), logged in as the
 * user. It brings the calls offered to this user (to the home's ChatManager), the gifts received (the
 * "com.chat.live.present" broadcast), chat messages and typing notices from other users, and sends the typing notice. A dropped connection is opened again.
 */
class WebSocketUtil private constructor() {
    @Volatile
    var loginUid = 0
        private set
    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())
    private var socket: WebSocket? = null
    private var lastInputing = 0L

    fun login() {
        loginUid = AppUser.getInstance().user.id
        main.post { connect(loginUid) }
    }

    /** Tells the target that this user is typing; at most one notice in 3 s. */
    fun sendInputing(targetUserId: String) {
        val now = System.currentTimeMillis()
        if (now - lastInputing < 3000) return
        lastInputing = now
        socket?.send("action=inputing&user_id=" + URLEncoder.encode(targetUserId, "UTF-8"))
    }

    private fun connect(uid: Int) {
        socket?.close(1000, null)
        socket = null
        if (uid <= 0 || uid != loginUid) return
        AppAsyncHttpHelper.httpsGet("/app/im/socket.php", null) { ok, json ->
            val url = json.optJSONObject("data")?.optString("url")
            if (!ok || url.isNullOrEmpty()) reconnect(uid)
            else if (uid == loginUid) socket = client.newWebSocket(Request.Builder().url(url).build(), Listener(uid))
        }
    }

    private fun reconnect(uid: Int) {
        main.postDelayed({ if (uid == loginUid && socket == null) connect(uid) }, 3000)
    }

    private inner class Listener(private val uid: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send("action=login&uid=$uid&session_id=" + URLEncoder.encode(PayConfig.getSESSION_ID() ?: "", "UTF-8"))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            main.post { receive(JSONObject(text)) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            main.post {
                if (socket === webSocket) socket = null
                reconnect(uid)
            }
        }
    }

    private fun receive(message: JSONObject) {
        val app = PMLokApp.getInstance()
        when (message.optString("type")) {
            "call" -> app.mainActivity?.chatManager?.receiveCall(toCall(message))
            "present" -> app.sendBroadcast(Intent(PresentReceiver.ACTION).setPackage(app.packageName)
                    .putExtra(PresentReceiver.EXTRA_CALL_ID, message.optInt("call_id"))
                    .putExtra(PresentReceiver.EXTRA_PRESENT, message.optJSONObject("present")?.toString()))
            "message" -> receiveMessage(message)
            "inputing" -> app.chatActivity?.takeIf { it.isCurrTarget(message.optInt("user_id")) }?.refreshInputStatu()
        }
    }

    /**
     * A chat message from another user: into the chat store, and into the chat with that user when it is open; in a
     * video call with that user, a text also goes to the call's log, and a gift request to the call.
     */
    private fun receiveMessage(message: JSONObject) {
        val user = message.optJSONObject("user") ?: JSONObject()
        val target = ChatUser()
        target.mId = user.optInt("id")
        target.mNickname = user.optString("nickname")
        target.sex = user.optInt("sex")
        target.mLevel = user.optInt("level")
        target.mVideoPrice = user.optInt("video_price")
        target.mAudioPrice = user.optInt("audio_price")
        val chatMessage = ChatMessage(target.mId)
        chatMessage.mContent = message.optString("content")
        chatMessage.mContentType = message.optInt("content_type", 1)
        chatMessage.mVoiceTime = message.optInt("voice_time")
        chatMessage.mPhotoType = message.optInt("photo_type")
        // a charged photo comes with its id and the gift that unlocks it, which follows its address
        chatMessage.mMsgId = message.optLong("pid")
        message.optJSONObject("present")?.let { chatMessage.mContent += "<nu>$it" }
        chatMessage.mTime = message.optLong("time", System.currentTimeMillis())
        target.mMsgList.add(chatMessage)
        DaoUtils.getChatTargetManager().saveTargetLastMessage(loginUid, target)
        val app = PMLokApp.getInstance()
        app.chatActivity?.takeIf { it.isCurrTarget(target.mId) }?.addMessage(chatMessage)
        if (chatMessage.mContentType == 1) {
            app.videoChatActivity?.takeIf { it.isCurrTarget(target.mId) }?.addMessageToLogger(chatMessage.mContent)
            app.videoCallActivity?.takeIf { it.isCurrTarget(target.mId) }?.addMessageToLogger(chatMessage.mContent)
        } else if (chatMessage.mContentType == 7 && app.videoChatActivity?.isCurrTarget(target.mId) == true) {
            val request = JSONObject(chatMessage.mContent)
            EventBus.getDefault().post(RequestGiftEvent(request.optString("tip"),
                    Gson().fromJson(chatMessage.mContent, Present::class.java)))
        }
    }

    /** The call offered, as this side (the one called) sees it. */
    private fun toCall(message: JSONObject): Call {
        val user = message.optJSONObject("user") ?: JSONObject()
        val call = Call()
        call.callId = message.optInt("call_id")
        call.type = message.optInt("call_type")
        call.callMass = message.optInt("call_mass")
        call.isReceiver = true
        call.aVideo = AVideo().apply {
            id = user.optString("id")
            name = user.optString("nickname")
            avatar = user.optString("head_image", null)
            sex = user.optInt("sex")
            level = user.optInt("level")
            videoPrice = user.optInt("video_price")
            audioPrice = user.optInt("audio_price")
        }
        return call
    }

    companion object {
        private val instance = WebSocketUtil()

        fun getInstance() = instance
    }
}
