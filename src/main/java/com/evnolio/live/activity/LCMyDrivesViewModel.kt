/*
 * Sends purchase and use requests for the user's drive items to the mall endpoints and applies
 * each reply to the list held by BaseListViewViewModel. Both methods raise the loading flag before
 * posting and lower it first thing in the callback. Successful replies show the server's desc as a
 * toast and then change MyDrive entries in place. A failed purchase can instead raise
 * openGoldRecharge. Neither method reloads the list from the server.
 */
package com.evnolio.live.activity

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.evnolio.live.AppUser
import com.evnolio.live.bean.MyDrive
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtils
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.CommonUtil
import com.evnolio.live.viewModel.BaseListViewViewModel
import org.json.JSONObject

class LCMyDrivesViewModel : BaseListViewViewModel<MyDrive>() {

    /**
     * Only purchase writes this, and only ever true; nothing in this class sets it back to false.
     */
    val openGoldRecharge = MutableLiveData(false)

    fun purchase(ctx: Context?, mall_id: String?, days: String?) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("mall_id", mall_id)
        params.put("days", days)
        // setValue must run on the main thread, while the callback below uses postValue, which may
        // be called from any thread.
        isShowLoading().setValue(true)
        AppAsyncHttpHelper.httpsPost("/app/mall/purchase.php", params) { isOk, obj ->
            isShowLoading().postValue(false)
            val data: JSONObject?
            if (CommonUtil.isResponseOk(ctx, isOk, obj)) {
                val desc = obj!!.optString("desc")
                if (desc != null) {
                    ApplicationUtils.showToast(ctx, desc)
                }
                data = obj.optJSONObject("data")
                if (data != null) {
                    // A reply without gift_count stores 0, replacing the user's previous count.
                    val giftCount = data.optInt("gift_count", 0)
                    AppUser.getInstance().getUser().setGiftCount(giftCount)
                    // count_down defaults to 0 when absent, so matching entries are reset rather
                    // than left unchanged.
                    val count_down = data.optLong("count_down", 0)
                    val datas = datas
                    if (datas != null) {
                        val value = datas.value
                        if (value != null) {
                            for (myDrive in value) {
                                // A null mall_id matches no entry; several entries sharing the
                                // same mall_id all receive the same count_down.
                                if (mall_id != null && mall_id == myDrive.getMall_id()) {
                                    myDrive.setCount_down(count_down)
                                }
                            }
                        }
                    }
                }
            } else {
                // Any missing obj, data or result throws and lands in the catch, so other failures
                // end with only a stack trace.
                try {
                    // result 10: not enough gold, ask the UI to open the recharge page
                    if (obj!!.getJSONObject("data").getInt("result") == 10) {
                        openGoldRecharge.postValue(true)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun requestUse(ctx: Context?, user_goods_id: String, type: String) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_goods_id", user_goods_id)
        params.put("type", type)
        isShowLoading().setValue(true)
        AppAsyncHttpHelper.httpsPost("/app/mall/use.php", params) { isOk, obj ->
            isShowLoading().postValue(false)
            if (CommonUtil.isResponseOk(ctx, isOk, obj)) {
                val desc = obj!!.optString("desc")
                if (desc != null) {
                    ApplicationUtils.showToast(ctx, desc)
                }
                // Type "1" makes the used item the only one marked, e.g. ids a, b, c with
                // user_goods_id b become 0, 1, 0.
                if (type == "1") {
                    val datas = datas
                    if (datas != null) {
                        val value = datas.value
                        if (value != null) {
                            for (myDrive in value) {
                                myDrive.setUse(if (user_goods_id == myDrive.getId()) 1 else 0)
                            }
                        }
                    }
                } else {
                    // Any other type clears the flag on every entry, whatever user_goods_id was
                    // sent.
                    val datas = datas
                    if (datas != null) {
                        val value = datas.value
                        if (value != null) {
                            for (myDrive in value) {
                                myDrive.setUse(0)
                            }
                        }
                    }
                }
            }
        }
    }
}
