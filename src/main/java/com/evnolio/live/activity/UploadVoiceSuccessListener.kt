/*
 * Completes a voice message send in the same way as the picture case, but posts the message
 * through sendVoiceMsg with the recorded duration. If the result is not 1, it shows a toast.
 */
package com.evnolio.live.activity

import com.evnolio.live.AppUser
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import org.json.JSONObject

class UploadVoiceSuccessListener(private val activity: LCChatActivity, private val duration: Long) : AsyncHttpHelper.OnHttpListener<JSONObject?> {
    // Override
    override fun onHttpListener(httpSuccess: Boolean, jsonObject: JSONObject?) {
        activity.getViewModel().showLoading.postValue(false)
        if (!activity.checkSendOk(httpSuccess, jsonObject)) {
            return
        }
        if (!httpSuccess || jsonObject == null || jsonObject.optInt("code") != 200) {
            ApplicationUtil.showToast(activity, jsonObject?.optString("desc"))
            return
        }
        val data = jsonObject.optJSONObject("data") ?: return
        val result = data.optInt("result", -1)
        if (result == 1) {
            // 保存到服务器成功
            // 插入发送消息到列表
            activity.sendVoiceMsg(duration)
            val msg = data.optJSONObject("msg")
            if (msg != null) {
                // Missing gift_count or chat_key fields become 0 through optInt before they are
                // saved.
                AppUser.getInstance().getUser().setGiftCount(msg.optInt("gift_count"))
                AppUser.getInstance().getUser().setChat_key(msg.optInt("chat_key"))
                val chatCoin = msg.optString("chat_coin")
                AppUser.getInstance().getUser().setChat_coin(chatCoin)
                AppUser.getInstance().saveUser()
            }
            activity.onSendSuccess()
        } else {
            // Appends the result code: desc Busy with result 0 gives "Busy, result: 0", and a
            // missing result shows -1.
            var desc = jsonObject.optString("desc")
            desc = desc + ", result: " + data.optInt("result", -1)
            ApplicationUtil.showToast(activity, desc)
        }
    }
}
