/*
 * Holds the recharge page's LiveData, filled from a single PayUtil.requestPaySwitch reply: the
 * agent page address, banner images, the power texts and the pay ways. The goods on show belong to
 * the pay way at payWayIndex, so every goods getter returns empty or null until that reply
 * arrives. Selecting a good sets its check flag in place and re-emits the index, so observers
 * redraw the goods.
 */
package com.evnolio.live.viewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnolio.live.bean.Consume
import com.evnolio.live.bean.PayWayBean
import com.evnolio.live.util.PayUtil
import org.json.JSONArray

/**
 * The chat-coin recharge page's state: the pay ways (the selected one's chat-coin goods are listed), banners, the
 * powers chat coins give, and the agent payment page.
 */
class ChatCoinRechargeViewModel : ViewModel() {
    private val agentUrl = MutableLiveData<String>()
    private val banners = MutableLiveData<List<String>>()
    private val payWays = MutableLiveData<List<PayWayBean>>()
    private val powers = MutableLiveData<List<String>>()
    private val payWayIndex = MutableLiveData(0)
    private val showLoading = MutableLiveData(false)

    fun getAgentUrl() = agentUrl
    fun getBanners() = banners
    fun getPayWays() = payWays
    fun getPowers() = powers
    fun getPayWayIndex() = payWayIndex
    fun getShowLoading() = showLoading

    val payWayGoodsCount: Int get() = goods().size
    val powerCount: Int get() = powers.value?.size ?: 0

    fun requestPaySwitch(ctx: Context) {
        PayUtil.requestPaySwitch(1) { data, list ->
            agentUrl.value = data.optString("agent_information_href")
            banners.value = strings(data.optJSONArray("gold_banner"))
            payWays.value = list
            powers.value = strings(data.optJSONArray("chat_coin_power"))
        }
    }

    /**
     * An index past the list, or a list that has not loaded yet, gives null rather than throwing.
     */
    fun getSelectPayWay(): PayWayBean? = payWays.value?.getOrNull(payWayIndex.value ?: 0)

    fun getConsume(position: Int): Consume? = goods().getOrNull(position)

    fun getPower(position: Int): String? = powers.value?.getOrNull(position)

    fun getSelectedConsume(): Consume? = goods().firstOrNull { it.isCheck }

    /** Checks the good at position only, then redraws the goods through the pay way index. */
    fun selectConsume(position: Int) {
        goods().forEachIndexed { i, consume -> consume.setCheck(i == position) }
        // Setting the same value again still notifies observers, which is what makes the changed
        // checks show.
        payWayIndex.value = payWayIndex.value
    }

    /**
     * An empty list when no pay way is selected, so payWayGoodsCount is 0 and getConsume gives
     * null.
     */
    private fun goods(): List<Consume> = getSelectPayWay()?.chat_coin_prices ?: emptyList()

    /**
     * The array!! is reached only when the length is above 0, which means the array is not null; a
     * missing array gives an empty list.
     */
    private fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }
}
