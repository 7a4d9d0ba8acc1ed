/*
 * Shows the gold recharge screen and routes the user into paying for gold. When the current user's
 * sex field is 2, onCreate instead opens a verify or bind-phone screen and closes itself.
 * Otherwise it wires the views, flags the main activity's chat manager as charging and fires three
 * independent HTTP requests. The pay-switch response fills payWayBeans, and the price grid,
 * recommended rows, recharge button and recharge dialog all read its first entry. The user-info
 * response and GoldEvent posts both refresh the gold label, and onDestroy undoes the charging
 * flag, the EventBus registration and googlePayUtil.
 */
package com.evnolio.live.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.booking.rtlviewpager.RtlViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.cj.lib.app.util.AppLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.adatper.InfinitePageAdapter
import com.evnolio.live.adatper.MembershipRechargeAdapter
import com.evnolio.live.adatper.RechargePriceAdapter
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.Consume
import com.evnolio.live.bean.PayWayBean
import com.evnolio.live.bean.User
import com.evnolio.live.bean.events.GoldEvent
import com.evnolio.live.databinding.ItemRecGpBinding
import com.evnolio.live.databinding.LayoutSubscribeMemberBannerBinding
import com.evnolio.live.dialog.RechargeGoldDialogFragment
import com.evnolio.live.googlepay.GooglePayUtil2
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.CommonUtil
import com.evnolio.live.util.DialogFragmentHelper
import com.evnolio.live.util.GlideUtil
import com.evnolio.live.util.PayUtil
import com.evnolio.live.util.StatusBarUtil
import com.evnolio.live.util.UserScriptManager
import com.evnolio.live.widget.MyGridView
import com.evnolio.live.widget.ThemeDialog
import com.qiniu.android.utils.StringUtils
import com.xj.marqueeview.MarqueeView

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LCMembershipActivity2 : BaseActivity(), View.OnClickListener {
    /**
     * Created by the first setupRechargePrices call, which must carry a non-null list; every later
     * call only swaps data in or refreshes.
     */
    private var rechargePriceAdapter: RechargePriceAdapter? = null
    /**
     * Stays null until the pay-switch response arrives; only the element at index 0 is ever read
     * for prices.
     */
    private var payWayBeans: List<PayWayBean>? = null
    private var agentUrl: String? = null
    /**
     * Filled from the launching intent, defaulting to 0, and handed to googlePayUtil.initParams,
     * so it must be read before that call.
     */
    private var orderFromType = 0
    var googlePayUtil: GooglePayUtil2? = null
    private val recPriceAdapter: RecPriceAdapter = RecPriceAdapter()
    /**
     * Receives the second and third prices of the first pay way, but only when that list has more
     * than two entries.
     */
    private val recommendConsumes: MutableList<Consume> = ArrayList()
    private val rechargeList: MutableList<String?> = ArrayList()
    /**
     * Index of the price the user picked in the grid; stays -1 until a pick and is passed to the
     * recharge dialog as is.
     */
    private var selectedPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_membership2)
        // Runs first because googlePayUtil.initParams further down depends on orderFromType.
        readIntentExtras()
        if (isFemale()) {
            // A "1" binding flag sends the user to verification, and any other value sends them to
            // phone binding; either way this screen is removed and none of the setup below runs.
            if (AppUser.getInstance().user.isBinding == "1") {
                ApplicationUtil.jumpToActivity(this, LCFemaleVerifyActivity::class.java, null)
            } else {
                ApplicationUtil.jumpToActivity(this, LCBindPhoneActivity::class.java, null)
            }
            PMLokApp.getInstance().removeActivity(this)
            return
        }
        initView()
        startCharging()
        loadUserInfo()
        setupRechargeGrid()
        requestPaySwitch()
        requestRechargeList()
        // Registration here is matched by the unregister in onDestroy, so updateGold only receives
        // events while this screen exists.
        EventBus.getDefault().register(this)
        googlePayUtil = GooglePayUtil2(this)
        googlePayUtil!!.initParams(orderFromType, false, "inapp")
    }

    override fun onDestroy() {
        // Clears the charging flag set in onCreate and lets the chat manager handle the last
        // missed call.
        stopCharging()
        EventBus.getDefault().unregister(this)
        if (googlePayUtil != null) {
            googlePayUtil!!.destroy()
        }
        super.onDestroy()
    }

    protected override fun onResume() {
        super.onResume()
        // googlePayUtil is never created on the redirect path in onCreate, hence the null check.
        if (googlePayUtil != null) {
            googlePayUtil!!.connectQueryCache()
        }
    }

    private fun setupRechargeGrid() {
        val rechargeGridView: MyGridView = findViewById(R.id.gv_recharge_price)
        rechargeGridView.onItemClickListener =
            AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, pos: Int, _: Long ->
                selectConsume(pos)
                // Passing null keeps the adapter's current list and only redraws it, so the new
                // check marks from selectConsume become visible.
                setupRechargePrices(null)
            }
    }

    private fun loadUserInfo() {
        // The response's data.msg.gift_count becomes the user's gold count and the label text. A
        // data.result of 2 opens the account dialog instead of updating anything.
        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", null,
            object : AsyncHttpHelper.OnHttpListener<JSONObject?> {
                override fun onHttpListener(httpSuccess: Boolean, obj: JSONObject?) {
                    if (httpSuccess && obj != null) {
                        if (obj.optInt("code") == 200) {
                            val dataJson: JSONObject? = obj.optJSONObject("data")
                            if (dataJson == null) {
                                return
                            }
                            val result: Int = dataJson.optInt("result")
                            // Result 2 opens the account dialog and skips the gold update
                            // entirely.
                            if (result == 2) {
                                PMLokApp.getInstance().showAccountDialog()
                                return
                            }
                            val msgJson: JSONObject? = dataJson.optJSONObject("msg")
                            if (msgJson == null) {
                                return
                            }
                            val giftCount: String = msgJson.optString("gift_count")
                            val user: User = AppUser.getInstance().user
                            user.setGiftCount(giftCount.toInt())
                            findViewById<TextView>(R.id.tv_gold).setText(giftCount)
                            // A positive balance stops UserScriptManager; a zero balance leaves it
                            // as it is.
                            if (giftCount.toInt() > 0) {
                                UserScriptManager.getInstance().setStop(true)
                            }
                        } else {
                            ApplicationUtil.showToast(
                                this@LCMembershipActivity2,
                                resources.getString(R.string.network_err)
                            )
                        }
                    } else {
                        ApplicationUtil.showToast(
                            this@LCMembershipActivity2,
                            getString(R.string.network_err)
                        )
                    }
                }
            })
    }

    /**
     * Sex value 2 is the branch that onCreate redirects away from this screen.
     */
    private fun isFemale(): Boolean {
        return AppUser.getInstance().user.sex == 2
    }

    /**
     * Exactly one price ends up checked: with four prices and pos 1, only index 1 gets true and
     * the other three get false. This requires payWayBeans to be loaded already.
     */
    private fun selectConsume(pos: Int) {
        for (i in 0 until payWayBeans!![0].gold_prices.size) {
            payWayBeans!![0].gold_prices[i].setCheck(pos == i)
        }
    }

    private fun setupRechargePrices(data: List<Consume?>?) {
        if (rechargePriceAdapter == null) {
            // The first call must supply data, because the adapter is built from it and data!!
            // fails on null.
            rechargePriceAdapter = RechargePriceAdapter(this, data!!)
            rechargePriceAdapter!!.setOnSelectListener(
                object : RechargePriceAdapter.SelectListener {
                    // Remembers the pick for the recharge dialog and shows that price's from_price
                    // in the button label.
                    override fun onItemSelect(pos: Int) {
                        selectedPosition = pos
                        findViewById<TextView>(R.id.btn_recharge).text = java.lang.String.format(
                            getString(
                                R.string.rechage_n,
                                payWayBeans!!.get(0).gold_prices.get(pos).from_price
                            )
                        )
                    }
                })
            findViewById<MyGridView>(R.id.gv_recharge_price).adapter = rechargePriceAdapter
        } else {
            // A null list means refresh only; a non-null list replaces the adapter's contents
            // before the refresh.
            if (data != null) {
                rechargePriceAdapter!!.setConsumeList(data)
            }
            rechargePriceAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Shop switch types: 1 contacts via QQ, 2 via phone, 3 opens the service web page.
     */
    private fun showContactDialog(type: Int) {
        // Type 3 opens the service web page directly; types 1 and 2 ask for confirmation first.
        // Any other type shows the dialog with an empty message, and its confirm button then does
        // nothing.
        if (type != 3) {
            var msg: String = ""
            if (type == 1) {
                msg = getString(R.string.contact_qq)
            } else if (type == 2) {
                msg = getString(R.string.contact_call)
            }
            val dialog: Dialog =
                ThemeDialog(this).setMessageTips(msg).setItems(
                    arrayOf<String>(
                        getString(R.string.cancel),
                        getString(R.string.yes)
                    )
                )
                    .setOnActionClickListener { index: Int ->
                        if (index == 1) {
                            if (type == 1) {
                                openQq()
                            } else if (type == 2) {
                                callService()
                            }
                        }
                    }
            dialog.show()
        } else {
            ApplicationUtil.jumpToActivity(this, LCServiceWebActivity::class.java, null)
        }
    }

    private fun callService() {
        var phone: String? = PMLokApp.getInstance().getUserConfigManager().getServicePhoneNum()
        // An empty or missing configured number shows the busy toast instead of dialing.
        if (!TextUtils.isEmpty(phone)) {
            try {
                val intent: Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))
                val info = intent.resolveActivity(packageManager)
                // The dialer intent is started only when some activity can handle it; otherwise
                // nothing happens and no toast is shown.
                if (info != null) {
                    startActivity(intent)
                }
            } catch (e: java.lang.Exception) {
                ApplicationUtil.showToast(this, R.string.not_call)
            }
        } else {
            ApplicationUtil.showToast(this, R.string.customer_service_busy)
        }
    }

    private fun openQq() {
        // The chat link is opened only when one of these two packages is installed.
        if (isAppInstalled("com.tencent.mobileqq")
            || isAppInstalled("com.tencent.tim")
        ) {
            val url: String = buildQqUrl()
            // buildQqUrl returns an empty string when no service number is configured, which leads
            // to the busy toast.
            if (!TextUtils.isEmpty(url)) {
                val data: Uri = Uri.parse(url)
                val intent: Intent = Intent(Intent.ACTION_VIEW, data)
                startActivity(intent)
            } else {
                ApplicationUtil.showToast(this, R.string.customer_service_busy)
            }
        } else {
            ApplicationUtil.showToast(this, R.string.on_install_qq)
        }
    }

    private fun readIntentExtras() {
        val intent: Intent? = getIntent()
        // ORDER_ROBOT_ID, which start also puts into the intent, is not read here.
        orderFromType = intent!!.getIntExtra(ORDER_FROM_TYPE, 0)
    }

    private fun requestPaySwitch() {
        val requestParams = AsyncHttpHelper.RequestParams()
        // Sends switch_from as "0" with the pay-switch query.
        requestParams.put("switch_from", "0")
        AppAsyncHttpHelper.httpsGet(
            "/app/pay/pay_switch.php",
            requestParams,
            object : AsyncHttpHelper.OnHttpListener<JSONObject?> {
                override fun onHttpListener(httpSuccess: Boolean, obj: JSONObject?) {
                    // The loading dialog is dismissed whatever the outcome, before the response is
                    // checked.
                    ApplicationUtil.dismissLoadingDialog()
                    AppLog.d("aaa", "PAY_SWITCH--->" + obj)
                    if (httpSuccess && obj != null) {
                        // getInt, getJSONObject and getString throw JSONException when a key is
                        // missing, which skips everything after that point in this block.
                        try {
                            if (200 == obj.getInt("code")) {
                                val dataJson: JSONObject = obj.getJSONObject("data")
                                val payMenu: String = dataJson.getString("pay_menu")
                                val payMenus: MutableList<PayWayBean?>? =
                                    Gson().fromJson<MutableList<PayWayBean?>>(
                                        payMenu,
                                        object : TypeToken<MutableList<PayWayBean?>?>() {
                                        }.getType()
                                    )
                                // Only the list returned by CommonUtil.excludeGooglePay is kept
                                // and used by the price grid, the recommended rows and the
                                // recharge dialog.
                                payWayBeans = CommonUtil.excludeGooglePay(payMenus)
                                if (payWayBeans != null && !payWayBeans!!.isEmpty()) {
                                    setupRechargePrices(payWayBeans!![0].gold_prices)
                                    // With prices [a, b, c, d], the recommended rows become b and
                                    // c. A row at recommended position p later opens the dialog at
                                    // price index p+1, so these line up.
                                    if (payWayBeans!![0].gold_prices.size > 2) {
                                        recommendConsumes.add(payWayBeans!![0].gold_prices[1])
                                        recommendConsumes.add(payWayBeans!![0].gold_prices[2])
                                        recPriceAdapter.addData(recommendConsumes)
                                        findViewById<RelativeLayout>(R.id.rl_recommend).visibility =
                                            View.VISIBLE
                                    }
                                }
                                // optString gives an empty string when the key is absent, which
                                // hides the more-pay-ways entry and disables its click.
                                agentUrl = dataJson.optString("agent_information_href")
                                findViewById<View>(R.id.cl_more_pay_way).visibility =
                                    if (TextUtils.isEmpty(
                                            agentUrl
                                        )
                                    ) View.GONE else View.VISIBLE
                                // Both pay helpers get the agent URL, but only when googlePayUtil
                                // exists.
                                if (googlePayUtil != null) {
                                    googlePayUtil!!.setAgentUrl(agentUrl)
                                    PayUtil.setAgentUrl(agentUrl)
                                }

                                val bannerArray: JSONArray? =
                                    dataJson.optJSONArray("gold_banner")
                                if (bannerArray != null) {
                                    // The banner JSON array is read as a list of image URLs and
                                    // shown through an infinite pager.
                                    val bannerList =
                                        Gson().fromJson<MutableList<String?>?>(
                                            bannerArray.toString(),
                                            object : TypeToken<MutableList<String?>?>() {
                                            }.getType()
                                        )
                                    if (bannerList != null) {
                                        val adapter =
                                            BannerPageAdapter(bannerList)
                                        findViewById<RtlViewPager>(R.id.vpBanner).setAdapter(adapter)
                                        // Keeps two pages on each side alive so neighbouring
                                        // banners are already bound while swiping.
                                        findViewById<RtlViewPager>(R.id.vpBanner).setOffscreenPageLimit(
                                            2
                                        )
                                        findViewById<RtlViewPager>(R.id.vpBanner).setCurrentItem(
                                            adapter.getExtendItem(
                                                1
                                            )
                                        )
                                        adapter.notifyDataSetChanged()
                                        findViewById<RtlViewPager>(R.id.vpBanner).setVisibility(
                                            View.VISIBLE
                                        )
                                    }
                                }

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }

    /**
     * Loads the recent recharge messages shown in the marquee.
     */
    private fun requestRechargeList() {
        AppAsyncHttpHelper.httpsGet("/app/index/recharge_list.php", null,
            object : AsyncHttpHelper.OnHttpListener<JSONObject?> {
                override fun onHttpListener(httpSuccess: Boolean, obj: JSONObject?) {
                    AppLog.d("aaa", "RECHARGE_LIST--->" + obj)
                    if (httpSuccess && obj != null) {
                        try {
                            val code: Int = obj.getInt("code")
                            // Only code 200 is handled; any other code leaves the marquee
                            // untouched.
                            if (code == 200) {
                                val dataJson: JSONObject? = obj.getJSONObject("data")
                                val msgJson: JSONArray? = dataJson?.optJSONArray("msg")
                                val messages: MutableList<String?>? =
                                    Gson().fromJson<MutableList<String?>?>(
                                        msgJson!!.toString(),
                                        object : TypeToken<MutableList<String?>?>() {
                                        }.getType()
                                    )
                                // Clearing first means the marquee shows only the latest response,
                                // never entries left from an earlier one.
                                rechargeList.clear()
                                rechargeList.addAll(messages!!)
                                val temp: StringBuffer = StringBuffer()
                                for (s in rechargeList) {
                                    temp.append("    $s")
                                }
                                AppLog.d("aaa", "rechargeList:" + rechargeList.size)
                                // An empty message list leaves the marquee without an adapter.
                                if (rechargeList.size > 0) {
                                    val adapter: MembershipRechargeAdapter =
                                        MembershipRechargeAdapter(
                                            this@LCMembershipActivity2,
                                            rechargeList
                                        )
                                    val marqueeView: MarqueeView = findViewById(R.id.mqvGold)
                                    marqueeView.setAdapter(adapter)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        )
    }

    private fun initView() {
        findViewById<View>(R.id.cl_more_pay_way).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_recharge).setOnClickListener(this)
        // The gold count label uses this condensed font loaded from the app's assets.
        val typeface = Typeface.createFromAsset(
            assets,
            "DIN_Condensed_Bold.ttf"
        )
        findViewById<TextView>(R.id.tv_gold).typeface = typeface
        findViewById<ImageView>(R.id.header_img_btn_back).setOnClickListener(this)
        // initStatusBarColor always returns 0 here, so setCustomStatusBar is the branch that runs.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor())
        } else {
            setCustomStatusBar()
        }
        // Falls back to 20dp when the system does not expose a status_bar_height dimension.
        var statusBarHeight = ApplicationUtil.dip2px(20f)
        val identifier = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (identifier > 0) {
            statusBarHeight = resources.getDimensionPixelSize(identifier)
        }
        val layoutParams =
            findViewById<RelativeLayout>(R.id.rl_header).layoutParams as RelativeLayout.LayoutParams
        // The header grows by the status bar height and pads its content down by the same amount.
        // For example, a 72px status bar at density 3 gives 138 + 72 = 210px with 72px top
        // padding.
        layoutParams.height = ApplicationUtil.dip2px(46f) + statusBarHeight
        findViewById<RelativeLayout>(R.id.rl_header).setPadding(0, statusBarHeight, 0, 0)
        findViewById<RelativeLayout>(R.id.rl_header).layoutParams = layoutParams
        findViewById<RecyclerView>(R.id.rcv_rec_price).adapter = recPriceAdapter
    }

    fun initStatusBarColor(): Int {
        return 0
    }

    fun setCustomStatusBar() {
        // Only on API levels above KitKat does the spacer view take the status bar's height before
        // the bar is made immersive.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
            findViewById<View>(R.id.status_bar_view).visibility = View.VISIBLE
            val lp =
                findViewById<View>(R.id.status_bar_view).layoutParams as LinearLayout.LayoutParams
            lp.height = statusBarHeight
            findViewById<View>(R.id.status_bar_view).requestLayout()
            StatusBarUtil.immersiveStatusBar(this, 0f)
        }
    }

    /**
     * Delivered on the main thread, so the label can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateGold(goldEvent: GoldEvent) {
        if (!StringUtils.isNullOrEmpty(goldEvent.giftCount)) {
            try {
                // A non-numeric count throws, is caught and printed, and leaves the label
                // unchanged.
                val giftCount = goldEvent.giftCount!!.toInt()
                AppUser.getInstance().updateGold(giftCount)
                // The label shows the total AppUser holds after updateGold, not the raw number
                // from the event.
                val point: Int = AppUser.getInstance().user.giftCount
                findViewById<TextView>(R.id.tv_gold).text = "${point}"
                if (point > 0) {
                    UserScriptManager.getInstance().setStop(true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun startCharging() {
        // Both the main activity and its chat manager may be null, and then the charging flag is
        // not set.
        if (PMLokApp.getInstance().getMainActivity() != null && PMLokApp.getInstance()
                .getMainActivity().chatManager != null
        ) {
            PMLokApp.getInstance().getMainActivity().chatManager.setIsCharging(true)
        }
    }

    private fun stopCharging() {
        // Mirrors startCharging's null checks. In addition it asks the chat manager to handle the
        // last missed call once charging ends.
        if (PMLokApp.getInstance().getMainActivity() != null && PMLokApp.getInstance()
                .getMainActivity().chatManager != null
        ) {
            PMLokApp.getInstance().getMainActivity().chatManager.setIsCharging(false)
            PMLokApp.getInstance().getMainActivity().chatManager.handleLastMissCall()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivKefu -> {
                showContactDialog(PMLokApp.getInstance().getUserConfigManager().shopSwitch)
            }

            R.id.header_img_btn_back -> {
                PMLokApp.getInstance().removeActivity(this)
            }

            R.id.cl_more_pay_way -> {
                if (!TextUtils.isEmpty(agentUrl)) {
                    BaseWebActivity.start(this, agentUrl, null)
                }
            }

            R.id.ll_recharge -> {
                // Ignored until the pay-switch response has produced at least one pay way.
                if (payWayBeans == null || payWayBeans!!.isEmpty()) return
                // Opens the dialog at selectedPosition, which is -1 when nothing was picked in the
                // grid.
                DialogFragmentHelper.showDialogFragment(
                    supportFragmentManager,
                    RechargeGoldDialogFragment.newInstance(
                        selectedPosition,
                        payWayBeans as ArrayList<PayWayBean>
                    )
                )
            }
        }
    }

    private fun isAppInstalled(packagename: String?): Boolean {
        var packageInfo: PackageInfo?
        try {
            // A missing package throws NameNotFoundException, which ends up as false.
            packageInfo = getPackageManager().getPackageInfo(packagename!!, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            packageInfo = null
            e.printStackTrace()
        }
        if (packageInfo == null) {
            return false
        } else {
            return true
        }
    }

    private fun buildQqUrl(): String {
        val qq: String? = PMLokApp.getInstance().getUserConfigManager().getServiceQQ()
        val builder: StringBuilder =
            StringBuilder("mqqwpa://im/chat?chat_type=wpa&uin=")
        if (!TextUtils.isEmpty(qq)) {
            builder.append(qq).append("&version=1&src_type=web&web_src=oicqzone.com")
            return builder.toString()
        }
        return ""
    }

    inner class RecPriceAdapter :
        BaseQuickAdapter<Consume, BaseDataBindingHolder<ItemRecGpBinding>>(
            R.layout.item_rec_gp,
            null
        ) {
        protected override fun convert(
            holder: BaseDataBindingHolder<ItemRecGpBinding>,
            item: Consume
        ) {
            // The item's index is found by searching the adapter data, which positions both the
            // divider and the click.
            holder.dataBinding?.comsume = item
            val position: Int = data.indexOf(item)
            holder.dataBinding?.vDivider?.visibility =
                if (position == data.size - 1) View.GONE else View.VISIBLE
            holder.dataBinding?.getRoot()?.setOnClickListener(View.OnClickListener {
                val pos: Int = data.indexOf(item)
                // Adds one to the index to map back to the full price list: row 0, which is price
                // index 1, opens the dialog at 1.
                DialogFragmentHelper.showDialogFragment(
                    supportFragmentManager,
                    RechargeGoldDialogFragment.newInstance(
                        pos + 1,
                        payWayBeans as ArrayList<PayWayBean>?
                    )
                )
            })
        }
    }

    inner class BannerPageAdapter(val urlList: MutableList<String?>) :
        InfinitePageAdapter<String?, LayoutSubscribeMemberBannerBinding>(
            urlList,
            R.layout.layout_subscribe_member_banner,
            urlList.size
        ) {
        override fun initData(
            binding: LayoutSubscribeMemberBannerBinding,
            position: Int
        ) {
            // Returns early for an empty list, which also keeps the modulo below from dividing by
            // zero.
            if (realCount == 0) return
            // Wraps the virtual pager position onto the real list: with 3 URLs, position 7 shows
            // index 1.
            val index: Int = position % realCount
            val url: String? = urlList.get(index)
            // The binding caches its URL so a rebind with the same URL skips reloading the image.
            if (url != binding.url) {
                binding.url = url
                GlideUtil.loadImage(binding.ivBanner, url, R.drawable.ic_banner_place_hold)
            }
            binding.getRoot().setOnClickListener(View.OnClickListener {
                // Every banner opens the same subscribe screen with fixed arguments 12 and 0,
                // whichever image was tapped.
                LCSubscribeMemberActivity2.start(
                    this@LCMembershipActivity2,
                    12,
                    0
                )
            })
        }
    }

    companion object {
        const val ORDER_FROM_TYPE: String = "order_from_type"
        const val ORDER_ROBOT_ID: String = "order_robot_id"
        @JvmStatic
        fun start(context: Context, orderFromType: Int, anchorId: Int) {
            val intent: Intent =
                Intent(context, LCMembershipActivity2::class.java)
            intent.putExtra(ORDER_FROM_TYPE, orderFromType)
            intent.putExtra(ORDER_ROBOT_ID, anchorId)
            context.startActivity(intent)
        }
    }
}
