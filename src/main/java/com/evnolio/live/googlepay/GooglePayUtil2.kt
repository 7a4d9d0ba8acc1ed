package com.evnolio.live.googlepay

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import billing.StoreBilling
import com.evnolio.live.util.PayUtil

/**
 * Pays goods with the app store's billing (pay type 4) for one screen: the server makes the order, the store takes
 * the payment, and PayUtil shows a paid answer to the server.
 */
class GooglePayUtil2(private val activity: AppCompatActivity) {
    var order_from_type = 0
        private set
    val anchorId: Int get() = anchor
    private var anchor = 0
    private var isSubscribe = false
    private var productType = "inapp"
    private var agentUrl: String? = null

    /** The subscription a new one replaces, and how the store prorates the change. */
    var oldSkuId: String? = null
    var prorationMode = 1

    private val loading = MutableLiveData(false)
    val showLoading: LiveData<Boolean> get() = loading

    fun initParams(orderFromType: Int, isSubscribe: Boolean, productType: String) {
        order_from_type = orderFromType
        this.isSubscribe = isSubscribe
        this.productType = productType
    }

    fun setAnchorId(id: Int) {
        anchor = id
    }

    fun setAgentUrl(url: String?) {
        agentUrl = url
    }

    fun buy(productId: String?, consumeType: Int) {
        PayUtil.order(activity, consumeType, 4, order_from_type, anchor, oldSkuId?.takeIf { isSubscribe }?.let { it to prorationMode }) { orderId, _ ->
            loading.value = true
            StoreBilling.purchase(orderId, productId) {
                loading.value = false
                PayUtil.settle(activity, it)
            }
        }
    }

    /** Shows the server the paid purchases it has not credited yet (e.g. the app closed before it could). */
    fun connectQueryCache() {
        StoreBilling.pendingPurchases().forEach { PayUtil.settle(activity, it) }
    }

    fun destroy() {
        loading.value = false
    }
}
