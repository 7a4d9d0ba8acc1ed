package com.evnolio.live.activity

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.evnolio.live.AppUser
import com.evnolio.live.bean.DriveMall
import com.evnolio.live.bean.User
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtils
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.CommonUtil
import com.evnolio.live.viewModel.BaseListViewViewModel
import org.json.JSONObject

/**
 * State and requests for the mall list: selection, buying, asking for and sending items, and
 * unread counts.
 */
class LCDriveMallViewModel: BaseListViewViewModel<DriveMall>() {

    val user: MutableLiveData<User> = MutableLiveData()
    val send_unread: MutableLiveData<Int> = MutableLiveData(0)
    val goods_unread: MutableLiveData<Int> = MutableLiveData(0)
    val showBuyAnim: MutableLiveData<String> = MutableLiveData()
    /**
     * -1 means nothing is selected.
     */
    var curSel: Int = -1//当前选中的那一项：引用时候记得重置 setSelectPosition
    val openGoldRecharge: MutableLiveData<Boolean> = MutableLiveData(false)

    init {
        user.value = AppUser.getInstance().getUser()
    }

    fun getDriveMall(mall_id: String?): DriveMall? {
        mall_id ?: return null
        return datas?.value?.firstOrNull { mall_id == it.id }
    }

    val isSelected: Boolean get() {
        // True only when curSel is a valid index. An empty list or a stale index after the list
        // shrinks gives false.
        return if (curSel >= 0 && curSel <= (datas?.value?.size ?: 0) -1) true else false
    }

    //购买自己的物品
    fun purchase(ctx: Context?, mall_id: String?, days: String?) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("mall_id", mall_id)
        params.put("days", days)
        // Set directly, so this must be called on the main thread. Responses clear it with
        // postValue.
        isShowLoading().value = true
        AppAsyncHttpHelper.httpsPost("/app/mall/purchase.php", params) { isSuccess, json -> onPurchaseResponse(ctx, mall_id, isSuccess, json) }
    }
    private fun onPurchaseResponse(ctx: Context?, mall_id: String?, isSuccess: Boolean, json: JSONObject) {
        isShowLoading().postValue(false)
        if (CommonUtil.isResponseOk(ctx, isSuccess, json)) {
            json.optString("desc")?.let {
                ApplicationUtils.showToast(ctx, it)
            }
            json.optJSONObject("data")?.let {
                // A missing gift_count overwrites the cached user count with 0.
                val gift_count = it.optInt("gift_count", 0)
                AppUser.getInstance().getUser().setGiftCount(gift_count)
            }
            // The mall id is posted to trigger the buy animation, and unread counts are then
            // refreshed.
            showBuyAnim.postValue(mall_id)
            requestUnread(ctx)
        } else {
            try {
                // A failed response with data.result equal to 10 opens gold recharge. A missing
                // data object or result throws, and the exception is only printed.
                val data = json.getJSONObject("data")
                val result = data.getInt("result")
                if (result == 10) openGoldRecharge.postValue(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun requestAsk(ctx: Context?, user_id: String?, mall_id: String?, days: String?) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", user_id)
        params.put("mall_id", mall_id)
        params.put("days", days)
        isShowLoading().value = true
        AppAsyncHttpHelper.httpsPost("/app/mall/ask.php", params) { isSuccess, json -> onAskResponse(ctx, isSuccess, json) }
    }
    private fun onAskResponse(ctx: Context?, isSuccess: Boolean, json: JSONObject) {
        isShowLoading().postValue(false)
        if (CommonUtil.isResponseOk(ctx, isSuccess, json)) {
            // With a null default, a missing desc skips the toast, and an empty desc is skipped as
            // well.
            json.optString("desc", null)?.let {
                if (it.isNotEmpty()) ApplicationUtils.showToast(ctx, it)
            }
        }
    }

    //从包中发送一个物品礼物到好友手里
    fun requestSend(ctx: Context?, user_id: String?, mall_id: String?, send_id: String?, days: String?) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", user_id)
        params.put("mall_id", mall_id)
        params.put("send_id", send_id)
        params.put("days", days)
        isShowLoading().value = true
        AppAsyncHttpHelper.httpsPost("/app/mall/send.php", params) { isSuccess, json -> onSendResponse(ctx, isSuccess, json) }
    }
    private fun onSendResponse(ctx: Context?, isSuccess: Boolean, json: JSONObject) {
        isShowLoading().postValue(false)
        if (CommonUtil.isResponseOk(ctx, isSuccess, json)) {
            json.optString("desc")?.let {
                ApplicationUtils.showToast(ctx, it)
            }
            json.optJSONObject("data")?.let {
                val gift_count = it.optInt("gift_count", 0)
                AppUser.getInstance().getUser().setGiftCount(gift_count)
            }
        } else {
            try {
                val data = json.getJSONObject("data")
                val result = data.getInt("result")
                if (result == 10) openGoldRecharge.postValue(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun requestUnread(ctx: Context?) {
        AppAsyncHttpHelper.httpsGet("/app/mall/unread.php", null) { isSuccess, data-> onUnreadResponse(ctx, isSuccess, data) }
    }
    private fun onUnreadResponse(ctx: Context?, isSuccess: Boolean, data: JSONObject?) {
        if (CommonUtil.isResponseOk(ctx, isSuccess, data)) {
            // Missing counts are posted as 0.
            data?.optJSONObject("data")?.let {
                send_unread.postValue(it.optInt("send_unread", 0))
                goods_unread.postValue(it.optInt("goods_unread", 0))
            }
        }
    }

    var selectPosition: Int get() = curSel
    set(position) {
        // curSel is stored even when out of range. That clears every item's selection and makes
        // isSelected false.
        curSel = position
        datas?.value?.forEachIndexed { index, item ->
            item.setSelected(index == position)
        }
    }

}
