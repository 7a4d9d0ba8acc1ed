package com.evnolio.live.util

import com.evnolio.live.AppUser
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.ChatMessage
import com.evnolio.live.bean.ChatUser
import com.evnolio.live.db.utils.DaoUtils
import org.json.JSONObject

/**
 * The scripted chat messages other accounts set on the server for the users who open their chats: a line of text, or
 * a question with two answers. They are loaded once per login; a user with gold gets none.
 */
class UserScriptManager private constructor() {
    /** False until the scripts of the logged-in user are loaded; each login sets it back to false. */
    @Volatile
    var hasInit = false

    /** True once the user has gold: no more scripts are added. */
    @Volatile
    private var stop = false

    /**
     * The scripts loaded at this login: id, user_id (whose chat each shows in) with that user's nickname, sex and
     * head_image, content, and a question's answer_one and answer_two.
     */
    private var scripts = emptyList<JSONObject>()

    fun setStop(stop: Boolean) {
        this.stop = stop
    }

    /**
     * Adds the target's scripts that the chat store does not hold yet (a scripted text keeps its script's id) to the
     * store and to the target's chat when it is open. The first call after a login loads the scripts first.
     */
    fun insertRemainMessage(targetId: Int) {
        if (!hasInit) {
            AppAsyncHttpHelper.httpsGet("/app/script/user_scripts.php", null) { ok, json ->
                val list = json?.optJSONObject("data")?.optJSONArray("msg")
                if (ok && list != null) {
                    scripts = (0 until list.length()).map { list.getJSONObject(it) }
                    stop = AppUser.getInstance().user.giftCount > 0
                    hasInit = true
                    insertRemainMessage(targetId)
                }
            }
            return
        }
        if (stop) return
        val myId = AppUser.getInstance().user.id
        val shown = DaoUtils.getChatMessageManager().getMessages(myId, targetId).filter { it.mContentType == 1 }.map { it.mMsgId }
        val target = ChatUser().apply { mId = targetId }
        for (script in scripts) {
            if (script.getInt("user_id") != targetId || script.getLong("id") in shown) continue
            target.mNickname = script.optString("nickname")
            target.sex = script.optInt("sex")
            target.mHeadImageUrl = script.optString("head_image", null)
            target.mMsgList.add(ChatMessage(targetId).apply {
                mMsgId = script.getLong("id")
                mContent = script.getString("content")
                answer_one = script.optString("answer_one", null)
                answer_two = script.optString("answer_two", null)
                mTime = System.currentTimeMillis()
            })
        }
        if (target.mMsgList.isEmpty()) return
        DaoUtils.getChatTargetManager().saveTargetLastMessage(myId, target)
        val chat = PMLokApp.getInstance().chatActivity?.takeIf { it.isCurrTarget(targetId) } ?: return
        target.mMsgList.forEach { chat.addMessage(it) }
    }

    /**
     * Tells the server that the user answered the target's scripted question msgId (or not):
     * an answered one is not loaded again.
     */
    fun refreshQuestionScriptAnswerStatus(targetId: Int, msgId: Long, answered: Boolean) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", targetId.toString())
        params.put("script_id", msgId.toString())
        params.put("answered", if (answered) "1" else "0")
        AppAsyncHttpHelper.httpsPost("/app/script/answer_script.php", params, null)
    }

    companion object {
        private val instance = UserScriptManager()

        fun getInstance() = instance
    }
}
