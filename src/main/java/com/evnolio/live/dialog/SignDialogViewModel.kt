/*
 * Holds the state of the daily sign-in dialog and loads it from two HTTP endpoints.
 * requestSignList fills the total, today's flag and the reward list, and starts a countdown when
 * today is already signed. requestSign performs the sign-in and publishes the reward and result.
 * The countdown lives in timer and task; startTask restarts it, and stopTask or onCleared cancels
 * it.
 */
package com.evnolio.live.dialog

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cj.lib.app.util.AppLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.bean.EverSign
import com.evnolio.live.bean.Session
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.CommonUtil
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max

class SignDialogViewModel : ViewModel() {
    val signTotalData = MutableLiveData<Int>()
    val isSignTodayData = MutableLiveData<Int>()
    val signResult = MutableLiveData<Int>()
    val signUpListData = MutableLiveData<ArrayList<EverSign>>()
    val signGoldCount = MutableLiveData<String>()
    val signPhotoUrl = MutableLiveData<String>()
    val activityMode = MutableLiveData(false)
    val isOpenShareFree = MutableLiveData(false)

    var timer: Timer? = null
    var task: TimerTask? = null
    val todayRemainSeconds = MutableLiveData(0)

    init {
        val user = AppUser.getInstance().user
        // Computed once at creation. It is true only when share_free_call is 1 and the user still
        // has share award times left.
        isOpenShareFree.value =
            Session.Intance.share.share_free_call == 1 && user.remain_share_award_times > 0
    }

    // 签到
    fun requestSign(context: Context) {
        AppAsyncHttpHelper.httpsGet("/app/user/sign.php", null) { success, resp ->
            handleSignResponse(context, success, resp)
        }
    }


    // 签到
    private fun handleSignResponse(context: Context, success: Boolean, resp: JSONObject) {
        try {
            AppLog.e("aaa", "SIGN:$resp")
            if (!success) {
                // A transport failure shows the generic network error toast and publishes nothing.
                ApplicationUtil.showToast(context, context.resources.getString(R.string.network_err))
                return
            }
            val code = resp.optInt("code")
            if (code == 200) {
                val data = resp.optJSONObject("data")
                val result = data.optInt("result")
                if (result == 1) {
                    // 获取奖励以及文字
                    val msg = data.getJSONObject("msg")
                    val reward = msg.getJSONObject("reward")
                    // The reward name and photo are set before signResult is posted, so an
                    // observer of the result already finds them. With any result other than 1,
                    // they keep their old values.
                    signGoldCount.value = reward.getString("name")
                    signPhotoUrl.value = reward.getString("photo_url")
                }
                signResult.postValue(result)
            } else {
                // Non-200 codes show the server's desc, or the network error text when desc is
                // absent.
                ApplicationUtil.showToast(
                    context, resp.optString("desc", context.resources.getString(R.string.network_err))
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    // 获取签到列表
    fun requestSignList(context: Context) {
        AppAsyncHttpHelper.httpsGet(
            "/app/user/sign_list.php",
            null
        ) { success, resp -> handleSignListResponse(context, success, resp) }
    }

    // 获取签到列表
    private fun handleSignListResponse(
        context: Context,
        success: Boolean,
        resp: JSONObject
    ) {
        AppLog.e("requestSignList", "$resp")
        // Unlike requestSign, a transport failure here is silent.
        if (!success) {
            return
        }
        val code = resp.optInt("code")
        if (code == 200) {
            val data = resp.optJSONObject("data")
            // getInt throws if result is missing, and this handler has no catch.
            val result = data.getInt("result")
            if (result == 1) {
                val msg = data.optJSONObject("msg")
                val signUpCount = msg.optInt("sign_total")
                signTotalData.postValue(signUpCount)
                val isSignToday = msg.optInt("is_sign_today")
                isSignTodayData.postValue(isSignToday)
                // 今天已签到，开始倒计时
                if (isSignToday == 1) {
                    startTask()
                }
                val rewardArray = msg.optJSONArray("reward")
                val rewardList: ArrayList<EverSign> = Gson().fromJson(
                    rewardArray.toString(),
                    object : TypeToken<java.util.ArrayList<EverSign>>() {}.type
                )
                // The first sign_total rewards are marked signed. For example, sign_total 3 with
                // seven rewards marks indices 0 to 2, and a total beyond the list length marks
                // them all.
                for (i in rewardList.indices) {
                    if (i < signUpCount) {
                        val everSign = rewardList[i]
                        everSign.setSign(true)
                    }
                }
                signUpListData.postValue(rewardList)
            }
        } else {
            ApplicationUtil.showToast(
                context, resp.optString("desc", context.resources.getString(R.string.network_err))
            )
        }
    }

    inner class SignResult(val result: Int)

    // 计时器
    fun startTask() {
        // 启动定时倒计时任务
        stopTask()
        task = object : TimerTask() {
            override fun run() {
                // Runs on the Timer thread, hence postValue. The count stops at 0: a start of 2
                // gives 1, then 0, and at 0 the timer is cancelled.
                var count = todayRemainSeconds.value!!
                count--
                count = max(0, count)
                // 到达时间
                if (count <= 0) {
                    stopTask()
                }
                todayRemainSeconds.postValue(count)
            }
        }
        timer = Timer()
        timer!!.schedule(task, 1000, 1000)
        /**
         * Set after scheduling, but the first tick comes one second later, so the task reads this
         * start value.
         */
        todayRemainSeconds.value = CommonUtil.getTotalRemainSeconds()
    }

    fun stopTask() {
        task?.cancel()
        timer?.cancel()
        task = null
        timer = null
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the timer so it stops with the ViewModel.
        stopTask()
    }
}
