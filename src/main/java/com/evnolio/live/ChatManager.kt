package com.evnolio.live

import android.content.Intent
import com.evnolio.live.activity.LCAudioChatViewActivity
import com.evnolio.live.activity.LCVideoChatViewActivity
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.Call
import com.evnolio.live.bean.ChatUser
import com.evnolio.live.bean.EventMount
import com.evnolio.live.db.utils.DaoUtils
import com.evnolio.live.receiver.CallReceiver
import com.evnolio.live.util.ApplicationUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * The home's chat manager: takes the calls offered to the user (held while the user is paying, then handled), and
 * keeps the call log lines of each chat target.
 */
class ChatManager {
    private var isCharging = false
    /** Whether an offered call opens its screen at once; not while a video call screen is open. */
    private var autoCalling = true
    private var lastMissCall: Call? = null
    /** Whether a chat screen is in front. */
    var isChatting = false
        private set
    /** The chat targets met since the home opened, by id. */
    private val targets = HashMap<Int, ChatUser>()

    fun setIsChatting(chatting: Boolean) {
        isChatting = chatting
    }

    fun getChatTarget(id: Int): ChatUser? = targets[id]

    fun upsertChatTarget(target: ChatUser?) {
        if (target != null) targets[target.mId] = target
    }

    /** Saves the target's chat state (keep level, last message) to the chat store, in the background. */
    fun asyncUpdateTargetChatStatus(target: ChatUser) {
        val myId = AppUser.getInstance().user.id
        ApplicationUtil.executorService.execute { DaoUtils.getChatTargetManager().saveTargetLastMessage(myId, target) }
    }

    fun setIsCharging(charging: Boolean) {
        isCharging = charging
    }

    /** A video call screen opened: calls offered from now on wait for it to close (mass calls still reach it). */
    fun stopAutoCallCount() {
        autoCalling = false
    }

    /** The video call screen closed: a call offered meanwhile is taken now. */
    fun startAutoCallCount() {
        autoCalling = true
        handleLastMissCall()
    }

    /** A call offered while paying: taken now that paying is over. */
    fun handleLastMissCall() {
        val call = lastMissCall ?: return
        lastMissCall = null
        receiveCall(call)
    }

    /**
     * A call offered to this user: a mass call goes to the screen waiting for one ("com.chat.live.call"); a voice or
     * video call opens its screen, which answers it.
     */
    fun receiveCall(call: Call) {
        if (isCharging || !autoCalling && call.callMass != 1) {
            lastMissCall = call
            return
        }
        val app = PMLokApp.getInstance()
        if (call.callMass == 1) {
            app.sendBroadcast(Intent(CallReceiver.ACTION).setPackage(app.packageName).putExtra(CallReceiver.EXTRA_CALL, call))
        } else if (call.type == 2) {
            LCAudioChatViewActivity.startForResult(app.activityStack.lastOrNull() ?: app.mainActivity, call, 0)
        } else if (call.type == 1) {
            LCVideoChatViewActivity.start(app.activityStack.lastOrNull() ?: app.mainActivity, call)
        }
    }

    companion object {
        /** Saves a call log line ("the call lasted …") with the target, in the background; contentType -1 is a plain line. */
        @JvmStatic
        fun asyncSaveAVideoLog(myUserId: Int, target: ChatUser, message: String?, isMine: Boolean, contentType: Int) {
            val line = JSONObject().put("target_id", target.mId).put("nickname", target.mNickname)
                    .put("content", message).put("mine", isMine).put("content_type", contentType)
                    .put("time", System.currentTimeMillis())
            ApplicationUtil.executorService.execute {
                synchronized(ChatManager::class.java) {
                    val prefs = PMLokApp.getInstance().getSharedPreferences("call_log_$myUserId", 0)
                    val lines = JSONArray(prefs.getString("lines", "[]")).put(line)
                    prefs.edit().putString("lines", lines.toString()).commit()
                }
            }
        }

        /** The mount sent with the last offered call: this server sends none with a call. */
        @JvmStatic
        fun getEventMount(): EventMount? = null
    }
}
