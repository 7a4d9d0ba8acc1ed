/*
 * Loads help entries from the server and publishes them through helpBeans. requestHelp issues the
 * GET, and the callback hands the reply to handleHelpResponse. That method parses the reply and
 * posts the list.
 */
package com.evnolio.live.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.HelpBean
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.CommonUtil

import org.json.JSONObject

class LCHelpFeedbackViewModel : ViewModel() {
    val helpBeans = MutableLiveData<List<HelpBean>>()
    private fun handleHelpResponse(app: PMLokApp, isSuccess: Boolean, response: JSONObject) {
        // Only replies that CommonUtil.isResponseOk accepts get parsed. The value under data.msg
        // is read as text and parsed by Gson as a HelpBean list. A missing key or a parse error is
        // only printed, and helpBeans keeps its previous value.
        if (CommonUtil.isResponseOk(app, isSuccess, response)) {
            try {
                val msg = response.getJSONObject("data").getString("msg")
                val beans = Gson().fromJson<List<HelpBean>>(msg, object : TypeToken<List<HelpBean>>() {
                }.type)
                // postValue works from any thread, so it does not matter which thread the HTTP
                // callback runs on.
                helpBeans.postValue(beans)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }




    fun requestHelp() {
        val app = PMLokApp.getInstance()
        AppAsyncHttpHelper.httpsGet("/app/misc/help.php",
            null
        ) { isSuccess, response ->
            handleHelpResponse(app, isSuccess, response)
        }
    }

}
