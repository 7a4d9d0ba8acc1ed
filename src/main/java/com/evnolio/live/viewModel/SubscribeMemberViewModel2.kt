package com.evnolio.live.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnolio.live.bean.PayWayBean
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.CommonUtil
import com.evnolio.live.util.PayUtil
import org.json.JSONArray

/**
 * The subscribe page's state: the pay ways with their membership prices, the recent subscriptions for the marquee,
 * the tier shown (type: 0 vip, 1 super vip) and the selected price.
 */
class SubscribeMemberViewModel2 : ViewModel() {
    val vipList = MutableLiveData<List<String>>()
    val payWays = MutableLiveData<ArrayList<PayWayBean>>()
    val selectIdx = MutableLiveData(0)
    val type = MutableLiveData(0)
    var orderFromType = 0
    var anchorId = 0

    init {
        PayUtil.requestPaySwitch(0) { _, list -> payWays.value = list }
        val params = AsyncHttpHelper.RequestParams()
        params.put("type", "vip")
        AppAsyncHttpHelper.httpsGet("/app/index/recharge_list.php", params) { success, obj ->
            if (CommonUtil.isResponseOk(null, success, obj)) {
                val msg = obj.getJSONObject("data").optJSONArray("msg") ?: JSONArray()
                vipList.value = (0 until msg.length()).map { msg.getString(it) }
            }
        }
    }
}
