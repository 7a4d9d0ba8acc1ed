package com.evnolio.live.util

import android.content.Context
import billing.StoreBilling
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.bean.PayWayBean
import com.evnolio.live.bean.events.GoldEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Pays a good through a pay way: the server makes the order, the pay provider takes the payment, and only a paid
 * answer is shown to the server, which credits the account.
 */
object PayUtil {
    private var agentUrl: String? = null

    /** The agent payment page of the last pay switch. */
    fun setAgentUrl(url: String?) {
        agentUrl = url
    }

    /** Gets the pay switch of a page (switch_from): its data and its pay menu. */
    fun requestPaySwitch(switchFrom: Int, then: (data: JSONObject, payWays: ArrayList<PayWayBean>) -> Unit) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("switch_from", switchFrom.toString())
        AppAsyncHttpHelper.httpsGet("/app/pay/pay_switch.php", params) { success, obj ->
            if (CommonUtil.isResponseOk(null, success, obj)) {
                val data = obj.getJSONObject("data")
                then(data, Gson().fromJson(data.getString("pay_menu"), object : TypeToken<ArrayList<PayWayBean>>() {}.type))
            }
        }
    }

    /** Orders the good (consumeType) for the pay way (payType) and has it paid with the provider. */
    fun getPayUrl(ctx: Context?, consumeType: Int, payType: Int, orderFromType: Int, anchorId: Int, isSubscribe: Boolean) {
        ctx ?: return
        order(ctx, consumeType, payType, orderFromType, anchorId, null) { orderId, productId ->
            StoreBilling.purchase(orderId, productId) { settle(ctx, it) }
        }
    }

    /** Makes the order on the server; then gets the order id and the good's store product id. */
    fun order(
        ctx: Context, consumeType: Int, payType: Int, orderFromType: Int, anchorId: Int,
        replace: Pair<String, Int>?, then: (orderId: String, productId: String?) -> Unit
    ) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("consume_type", consumeType.toString())
        params.put("pay_type", payType.toString())
        params.put("order_from_type", orderFromType.toString())
        params.put("anchor_id", anchorId.toString())
        if (replace != null) {
            params.put("old_product_id", replace.first)
            params.put("proration_mode", replace.second.toString())
        }
        AppAsyncHttpHelper.httpsPost("/app/pay/create_order.php", params) { success, obj ->
            if (CommonUtil.isResponseOk(ctx, success, obj)) {
                val data = obj.getJSONObject("data")
                then(data.getString("order_id"), data.optString("product_id", null))
            }
        }
    }

    /**
     * An unpaid answer changes nothing. A paid one is shown to the server; once the server has credited it, the
     * purchase is acknowledged and the new balances are taken.
     */
    fun settle(ctx: Context, purchase: StoreBilling.Purchase) {
        if (!purchase.paid) {
            ApplicationUtil.showToast(ctx, R.string.pay_not_finished)
            return
        }
        val params = AsyncHttpHelper.RequestParams()
        params.put("order_id", purchase.orderId)
        params.put("token", purchase.token)
        AppAsyncHttpHelper.httpsPost("/app/pay/verify.php", params) { success, obj ->
            if (CommonUtil.isResponseOk(ctx, success, obj)) {
                StoreBilling.acknowledge(purchase)
                val data = obj.getJSONObject("data")
                val user = AppUser.getInstance().user
                user.isVip = data.optBoolean("vip")
                user.noble = data.optInt("noble")
                user.chat_coin = data.optString("chat_coin")
                AppUser.getInstance().updateGold(data.optInt("gift_count"))
                EventBus.getDefault().post(GoldEvent(data.optInt("gift_count").toString()))
                ApplicationUtil.showToast(ctx, R.string.pay_success)
            }
        }
    }
}
