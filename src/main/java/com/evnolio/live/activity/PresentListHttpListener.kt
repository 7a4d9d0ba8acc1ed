/*
 * Handles the gift list response for LCChatActivity. It closes the loading dialog, parses the
 * normal and special gift arrays with Gson into a PresentAdapter, and sets that adapter on the
 * panel. It then tells the activity the list is ready. Failures show a toast.
 */
package com.evnolio.live.activity

import com.cj.lib.app.util.AppLog
import com.google.gson.Gson
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.present.adapter.PresentAdapter
import com.evnolio.live.present.bean.Present
import com.evnolio.live.present.widget.PresentPanel
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.widget.CircleLoadingDialog
import org.json.JSONObject

class PresentListHttpListener(private val dialog: CircleLoadingDialog, private val activity: LCChatActivity) : AsyncHttpHelper.OnHttpListener<JSONObject?> {
    // Override
    override fun onHttpListener(httpSuccess: Boolean, jsonObject: JSONObject?) {
        AppLog.d("aaa", "PRESENT_LIST:$jsonObject")
        // Dismissed before any check, so the dialog closes on every outcome, including failures.
        dialog.dismiss()
        if (!httpSuccess || jsonObject == null) {
            // 请求失败，提示网络错误
            ApplicationUtil.showToast(activity, activity.getString(R.string.network_err))
            return
        }
        if (jsonObject.optInt("code") == 200) {
            // A missing data or msg object, or a result other than 1, ends quietly: no toast is
            // shown and onPresentListReady is not called.
            val data = jsonObject.optJSONObject("data") ?: return
            if (data.optInt("result") == 1) {
                val msg = data.optJSONObject("msg") ?: return
                val strGifts = msg.optString("normal")
                // msg holds each list as a JSON string, so each is read with optString and parsed
                // separately with its own type token.
                val gifts = Gson().fromJson<List<Present>?>(strGifts, PresentGiftListType().type)
                val strSpecialGifts = msg.optString("special")
                val specialGifts = Gson().fromJson<List<Present>?>(strSpecialGifts, PresentSpecialListType().type)
                activity.presentAdapter = PresentAdapter(activity, gifts, specialGifts)
                // Panel setup depends on the sex field: 1 uses initData, and any other value uses
                // FEMALE mode with the user config ratio and the want label.
                if (AppUser.getInstance().getUser().sex == 1) {
                    activity.findViewById<PresentPanel>(R.id.panel).initData(activity.presentAdapter)
                } else {
                    activity.findViewById<PresentPanel>(R.id.panel).setAdapter(activity.presentAdapter, PresentPanel.UserMode.FEMALE,
                        PMLokApp.getInstance().userConfigManager.ratio,
                        activity.getString(R.string.want)
                    )
                }
                activity.findViewById<PresentPanel>(R.id.panel).setOnItemClickListener(activity)
                activity.onPresentListReady()
            }
        } else {
            // Falls back to the network error text when desc is missing.
            val desc = jsonObject.optString("desc", activity.getString(R.string.network_err))
            ApplicationUtil.showToast(activity, desc)
        }
    }
}
