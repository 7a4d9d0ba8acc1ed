package com.evnolio.live.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.booking.rtlviewpager.RtlViewPager
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.adatper.ChatCoinItemAdapter
import com.evnolio.live.adatper.ChatCoinPowerAdapter
import com.evnolio.live.adatper.InfinitePageAdapter
import com.evnolio.live.bean.PayWayBean
import com.evnolio.live.bean.events.GoldEvent
import com.evnolio.live.databinding.ActivityChatCoinRechargeBinding
import com.evnolio.live.databinding.ItemChatCoinRechargeBannerBinding
import com.evnolio.live.googlepay.GooglePayUtil2
import com.evnolio.live.util.GlideUtil
import com.evnolio.live.util.PayUtil
import com.evnolio.live.util.PreferenceHelper
import com.evnolio.live.viewModel.ChatCoinRechargeViewModel
import com.evnolio.live.widget.NestedListView
import com.evnolio.live.widget.PayWayView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @Description: 充值页面
 */
class LCChatCoinRechargeActivity : AppCompatActivity() {

    /**
     * Resolved on first use, so the ViewModel is created only after the activity exists and is
     * shared by every observer registered in onCreate.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(ChatCoinRechargeViewModel::class.java) }

    private var orderFromType = 0
    private var orderRobotId = 0

    var googlePayUtil: GooglePayUtil2? = null
    private lateinit var binding: ActivityChatCoinRechargeBinding

    companion object {
        private var logTag = LCChatCoinRechargeActivity::class.java.name
        const val ORDER_FROM_TYPE = "order_from_type"
        const val ORDER_ROBOT_ID = "order_robot_id"

        /**
         * The anchor id is stored under ORDER_ROBOT_ID. Both extras default to 0 when omitted.
         */
        fun start(ctx: Context, orderFromType: Int = 0, anchorId: Int = 0) {
            val intent = Intent(ctx, LCChatCoinRechargeActivity::class.java)
            intent.putExtra(ORDER_FROM_TYPE, orderFromType)
            intent.putExtra(ORDER_ROBOT_ID, anchorId)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView<ActivityChatCoinRechargeBinding>(this, R.layout.activity_chat_coin_recharge)
        binding.lifecycleOwner = this
        binding.viewModel = viewModel
        binding.user = AppUser.getInstance().getUser()
        orderFromType = intent.getIntExtra(ORDER_FROM_TYPE, 0)
        orderRobotId = intent.getIntExtra(ORDER_ROBOT_ID, 0)
        // Created before observeLoading runs; if this came later, the safe call there would see
        // null and never observe loading.
        googlePayUtil = GooglePayUtil2(this)
        googlePayUtil?.initParams(orderFromType, false, "inapp")

        // Opens the web page only when the agent URL holds a non-empty value.
        findViewById<View>(R.id.cl_more_pay_way).setOnClickListener { view ->
            viewModel.getAgentUrl()?.let {
                if (it.getValue()?.isNotEmpty() == true) {
                    BaseWebActivity.start(this, viewModel.getAgentUrl().getValue(), null)
                }
            }
        }

        viewModel.getBanners().observe(this) { list ->
            list?.let { showBanners(it) }
        }

        // The goods list is rebuilt before the pay way row is redrawn.
        viewModel.getPayWays().observe(this) { list ->
            setupGoodsList()
            renderPayWays(list)
        }

        viewModel.getPowers().observe(this) {
            setupPowerList()
        }

        // Any index change re-creates the goods adapter from the ViewModel's current state, then
        // moves the highlight.
        viewModel.getPayWayIndex().observe(this) { index ->
            setupGoodsList()
            highlightPayWay(index)
        }

        // Both payment paths receive the same agent URL.
        viewModel.getAgentUrl().observe(this) { url ->
            googlePayUtil?.setAgentUrl(url)
            PayUtil.setAgentUrl(url)
        }

        viewModel.requestPaySwitch(this)

        observeLoading()
        EventBus.getDefault().register(this)
    }

    /** A paid answer (PayUtil posts it once the user is updated): the label shows the new chat coins. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaid(event: GoldEvent) {
        binding.user = AppUser.getInstance().user
    }

    private fun showBanners(list: List<String>) {
        val adapter = BannerPageAdapter(list)
        findViewById<RtlViewPager>(R.id.vpBanner).adapter = adapter
        findViewById<RtlViewPager>(R.id.vpBanner).offscreenPageLimit = 2
        // The banner does not start at raw page 0; the start page comes from the adapter.
        findViewById<RtlViewPager>(R.id.vpBanner).currentItem = adapter.getExtendItem(1)
        adapter.notifyDataSetChanged()
    }

    private fun setupGoodsList() {
        val adapter = ChatCoinItemAdapter(this, R.layout.item_chat_coin_recharge_goods, viewModel)
        findViewById<NestedListView>(R.id.lvGoods).adapter = adapter
        adapter.notifyDataSetChanged()
        findViewById<NestedListView>(R.id.lvGoods).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            viewModel.selectConsume(position)
        }
    }

    fun onClick(v: View?) {
        // The back button id belongs to another module's resources.
        if (v != null && com.evnolio.chatlite.R.id.header_img_btn_back == v.id) {
            finish()
        } else if (v != null && R.id.tvBuy == v.id) {
            val curPayWay = viewModel.getSelectPayWay()
            val selectedConsume = viewModel.getSelectedConsume()
            if (curPayWay != null && selectedConsume != null) {
                // Pay type 4 goes through the Google billing helper with the product id. Every
                // other type requests a pay URL that carries the order origin and robot id.
                if (curPayWay.pay_type == 4) {
                    googlePayUtil?.buy( selectedConsume.product_id, selectedConsume.consume_type)
                } else {
                    PayUtil.getPayUrl(
                        this,
                        selectedConsume.consume_type,
                        curPayWay.pay_type,
                        orderFromType,
                        orderRobotId,
                        false
                    )
                }
            } else {
                // With no pay way or no product selected, nothing is shown to the user; the case
                // is only logged.
                Log.e(logTag, "请选中商品")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        googlePayUtil?.destroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only after creation.
        googlePayUtil?.connectQueryCache()
    }

    override fun onStart() {
        super.onStart()
    }

    private fun observeLoading() {
        // Uses postValue so the billing helper may emit from any thread.
        googlePayUtil?.showLoading?.observe(this) { value ->
            viewModel.getShowLoading().postValue(value)
        }
    }

    private fun renderPayWays(list: List<PayWayBean>?) {
        findViewById<LinearLayout>(R.id.llPayway).removeAllViews()
        // 只有一种支付方式时不显示
        if (list?.size!! > 1 && PreferenceHelper.getInstance().hasVerify()) {
            list?.forEach { payWay ->
                val payWayView = PayWayView(this, payWay, false)
                payWayView.setOnClickListener { v ->
                    val payWayCount = findViewById<LinearLayout>(R.id.llPayway).childCount
                    if (payWayCount > 0) {
                        // The clicked view is matched by identity to find its index. Posting that
                        // index triggers the index observer.
                        for (i in 0 until payWayCount) {
                            val view = findViewById<LinearLayout>(R.id.llPayway).getChildAt(i) as PayWayView
                            if (v == view) {
                                viewModel.getPayWayIndex().postValue(i)
                            }
                        }
                    }
                }
                findViewById<LinearLayout>(R.id.llPayway).addView(payWayView)
            }
        }
        // Reassigning the current value re-notifies observers, so the highlight is applied to the
        // views just added.
        viewModel.getPayWayIndex().value = viewModel.getPayWayIndex().value
    }

    private fun highlightPayWay(index: Int) {
        val payWayCount = findViewById<LinearLayout>(R.id.llPayway).childCount
        if (payWayCount > 0) {
            for (i in 0 until payWayCount) {
                // Every child of the row must be a PayWayView, or this cast throws.
                val view = findViewById<LinearLayout>(R.id.llPayway).getChildAt(i) as PayWayView
                view.setSelect(i == index)
            }
        }
    }

    private fun setupPowerList() {
        val adapter = ChatCoinPowerAdapter(this, R.layout.item_chat_coin_recharge_power, viewModel)
        findViewById<NestedListView>(R.id.lvPower).adapter = adapter
        adapter.notifyDataSetChanged()
    }

    inner class BannerPageAdapter(private val urlList: List<String>) : InfinitePageAdapter<String, ItemChatCoinRechargeBannerBinding>(urlList, R.layout.item_chat_coin_recharge_banner, urlList.size) {
        override fun initData(binding: ItemChatCoinRechargeBannerBinding, position: Int) {
            // The guard prevents a modulo by zero when there are no URLs.
            if (getRealCount() == 0) return
            // Maps virtual pages onto the real list. With 3 URLs, page 7 shows URL 1.
            val realPosition = position % getRealCount()
            urlList[realPosition].let { url ->
                if (url != binding.url) {
                    binding.url = url
                    GlideUtil.loadRectangleImage(binding.ivBanner, url, 5, R.drawable.ic_album_default_small)
                }
            }
        }
    }

}
