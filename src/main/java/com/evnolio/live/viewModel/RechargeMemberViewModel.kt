package com.evnolio.live.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.MySubscription
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.CommonUtil
import com.google.gson.Gson

/** The user's current subscription of a tier, which a membership payment replaces. */
class RechargeMemberViewModel : ViewModel() {
    private val mySubscription = MutableLiveData<MySubscription>()

    fun getMySubscription(): LiveData<MySubscription> = mySubscription

    /** type 1 vip, 2 super vip; every answer is posted, also when there is no subscription. */
    fun requestMySubscription(type: Int) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("type", type.toString())
        AppAsyncHttpHelper.httpsGet("/app/pay/my_subscription.php", params) { success, obj ->
            if (CommonUtil.isResponseOk(PMLokApp.getInstance(), success, obj)) {
                mySubscription.value = Gson().fromJson(obj.getJSONObject("data").toString(), MySubscription::class.java)
            }
        }
    }
}
