/*
 * Completes a picture message send. When the server answers with result 1, it adds the message to
 * the chat, copies gift count, chat key and chat coin from the reply into the user, and saves the
 * user.
 */
package com.evnolio.live.activity

import com.evnolio.live.AppUser
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import org.json.JSONObject

class UploadPicSuccessListener(private val activity: LCChatActivity, private val content: String) : AsyncHttpHelper.OnHttpListener<JSONObject?> {
    // Override
    override fun onHttpListener(httpSuccess: Boolean, jsonObject: JSONObject?) {
        // postValue lets the loading flag be cleared from any thread.
        activity.getViewModel().showLoading.postValue(false)
        if (!activity.checkSendOk(httpSuccess, jsonObject)) {
            return
        }
        if (!httpSuccess || jsonObject == null || jsonObject.optInt("code") != 200) {
            // With a null reply, the toast text is null.
            ApplicationUtil.showToast(activity, jsonObject?.optString("desc"))
            return
        }
        val data = jsonObject.optJSONObject("data") ?: return
        val result = data.optInt("result", -1)
        // Any other result ends with no message and no toast.
        if (result == 1) {
            // 保存到服务器成功
            // 插入发送消息到列表
            activity.notifyAndSave(content)
            val msg = data.optJSONObject("msg")
            if (msg != null) {
                AppUser.getInstance().getUser().setGiftCount(msg.optInt("gift_count"))
                AppUser.getInstance().getUser().setChat_key(msg.optInt("chat_key"))
                val chatCoin = msg.optString("chat_coin")
                AppUser.getInstance().getUser().setChat_coin(chatCoin)
                AppUser.getInstance().saveUser()
            }
            activity.onSendSuccess()
        }
    }
}
