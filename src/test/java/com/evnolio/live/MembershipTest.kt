/*
 * Robolectric tests of the paid screens: the membership page, the customer-service contacts, gold
 * recharge, VIP and super VIP subscription, chat coins, and a paid purchase the server has not yet
 * seen. Each test logs in, sets account or config values directly on TestServer.server, and opens
 * pages by tapping through MainActivity. StoreBilling.answerNextPaid makes the next purchase come
 * back paid. Without it the tests expect "The payment was not completed" and no credit. Helpers
 * lay views out at a fixed 1080-pixel width so that item clicks and colour checks work on drawn
 * child views.
 */
package com.evnolio.live

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import billing.StoreBilling
import com.evnolio.live.activity.BaseWebActivity
import com.evnolio.live.activity.LCChatCoinRechargeActivity
import com.evnolio.live.activity.LCMembershipActivity2
import com.evnolio.live.activity.LCServiceWebActivity
import com.evnolio.live.activity.LCSubscribeMemberActivity2
import com.evnolio.live.activity.MainActivity
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.Consume
import com.evnolio.live.dialog.RechargeGoldDialogFragment
import com.evnolio.live.dialog.RechargeMemberDialogFragment
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.PayUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    /**
     * A getter, so every use reads TestServer.server afresh rather than keeping a copy from
     * construction.
     */
    private val server get() = TestServer.server

    @Test
    fun membershipPageShowsPricesBannersAndTheAgentPage() {
        val account = TestServer.login()
        // The gold is set on the server before the page opens, so the 30 the page shows can only
        // have come from the server.
        server.account(account.id).giftCount = 30
        val page = openMembership()
        val grid = page.findViewById<GridView>(R.id.gv_recharge_price)
        // The gold text and the price grid load separately, so the test waits for both before
        // reading either one.
        TestServer.waitFor { page.findViewById<TextView>(R.id.tv_gold).text.toString() == "30" && grid.count > 0 }
        // the store's pay way is left out: the first web pay way's four gold prices
        assertEquals(listOf("100 Gold", "550 Gold", "1200 Gold", "2500 Gold"),
            (0 until grid.count).map { (grid.adapter.getItem(it) as Consume).name })
        // Picking index 2 and then index 0 shows that the button text follows the latest pick,
        // here ending at $0.99.
        pick(grid, 2)
        assertEquals("Recharge $9.99", page.findViewById<TextView>(R.id.btn_recharge).text.toString())
        pick(grid, 0)
        assertEquals("Recharge $0.99", page.findViewById<TextView>(R.id.btn_recharge).text.toString())
        // After two picks only index 0 is checked, in both the adapter's data and the drawn
        // backgrounds, so a new pick clears the old one.
        assertEquals(listOf(true, false, false, false), (0 until grid.count).map { (grid.adapter.getItem(it) as Consume).isCheck })
        assertEquals(listOf(0), chosen(grid))
        // the 2nd and 3rd prices are recommended, and the banners turn endlessly
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.rl_recommend).visibility)
        assertEquals(2, page.findViewById<RecyclerView>(R.id.rcv_rec_price).adapter!!.itemCount)
        val banner = page.findViewById<ViewPager>(R.id.vpBanner)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(1001, banner.currentItem)

        // The more-pay-ways row opens BaseWebActivity. Built from the started intent, it loads the
        // server's /pay/agent page.
        page.findViewById<View>(R.id.cl_more_pay_way).performClick()
        val web = Robolectric.buildActivity(BaseWebActivity::class.java, TestServer.nextScreen(page)).setup().get()
        assertEquals(server.baseUrl() + "/pay/agent", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun customerServiceIsCalledOrReachedOnQq() {
        TestServer.login()
        // The service phone, the QQ number and the shop switch live on the server. loadConfig then
        // re-reads the session so the app sees them, since otherwise it keeps what it read at
        // start.
        server.servicePhone = "800123"
        server.serviceQq = "12345"
        server.shopSwitch = 2
        loadConfig()
        val page = openMembership()
        val pm = shadowOf(page.packageManager)
        // The dialer activity is registered in the shadow package manager so that the ACTION_DIAL
        // intent for the service number has an activity to resolve to.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:800123")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dialer" } })
        // With shop switch 2 the service icon asks about a call, and confirming starts a dial
        // intent for tel:800123.
        answerContactDialog(page, "Call customer service?")
        assertEquals("tel:800123", shadowOf(page).nextStartedActivity.data.toString())

        server.shopSwitch = 1
        loadConfig()
        // With shop switch 1 it asks about QQ. While the QQ package is missing, confirming only
        // shows a toast.
        answerContactDialog(page, "Contact customer service on QQ?")
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "QQ is not installed" }
        // Once the package is installed, the same answer starts a chat intent carrying the
        // server's QQ number, 12345.
        pm.installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        answerContactDialog(page, "Contact customer service on QQ?")
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=12345&version=1&src_type=web&web_src=oicqzone.com",
            shadowOf(page).nextStartedActivity.data.toString())

        // switch 3: the service web page, without asking
        server.shopSwitch = 3
        loadConfig()
        // With switch 3 there is no dialog: the icon tap starts the service web page at once.
        page.findViewById<View>(R.id.ivKefu).performClick()
        val web = Robolectric.buildActivity(LCServiceWebActivity::class.java, TestServer.nextScreen(page)).setup().get()
        assertEquals(server.baseUrl() + "/service", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun goldIsCreditedOnlyForAPaidAnswer() {
        val account = TestServer.login()
        val page = openMembership()
        val grid = page.findViewById<GridView>(R.id.gv_recharge_price)
        // A fresh account starts with 0 gold, and the page lists four gold prices.
        TestServer.waitFor { grid.count == 4 && page.findViewById<TextView>(R.id.tv_gold).text.toString() == "0" }
        // Index 1 is the 550 Gold price in the list checked in the first test, which is why 550 is
        // credited below.
        pick(grid, 1)
        val ways = openPayWays(page, R.id.ll_recharge, RechargeGoldDialogFragment::class.java.name)
        // The gold dialog lists two web pay ways and no store entry. The VIP dialog below lists
        // three, with Google Play first.
        assertEquals(listOf("Card", "Local payment"), texts(ways, R.id.tv_pay_name))
        ways.getChildAt(0).performClick()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "The payment was not completed" }
        // An unpaid answer leaves the server's gold untouched.
        assertEquals(0, server.account(account.id).giftCount)

        StoreBilling.answerNextPaid()
        // The dialog is opened again for the second try, and this time the second pay way is
        // chosen.
        openPayWays(page, R.id.ll_recharge, RechargeGoldDialogFragment::class.java.name).getChildAt(1).performClick()
        TestServer.waitFor { page.findViewById<TextView>(R.id.tv_gold).text.toString() == "550" }
        assertEquals(550, server.account(account.id).giftCount)
        // Both the server account and the app's cached user show the credit.
        assertEquals(550, AppUser.getInstance().user.giftCount)
    }

    @Test
    fun subscribingToVipAndSuperVip() {
        val account = TestServer.started(TestServer.login())
        val page = openMembership()
        val banner = page.findViewById<ViewPager>(R.id.vpBanner)
        TestServer.waitFor { banner.visibility == View.VISIBLE }
        // The banner is laid out so that its first page view exists and can be clicked. That click
        // opens the subscribe screen.
        layOut(banner)
        banner.getChildAt(0).performClick()
        val subscribe = Robolectric.buildActivity(LCSubscribeMemberActivity2::class.java, TestServer.nextScreen(page)).setup().get()
        val grid = subscribe.findViewById<GridView>(R.id.gv_member)
        TestServer.waitFor { grid.adapter?.count == 3 }
        layOut(grid)
        // The VIP prices are drawn in three columns, and the super VIP prices after the switch in
        // two.
        assertEquals(3, grid.numColumns)
        pick(grid, 1)
        assertEquals(listOf(1), chosen(grid))
        // the store answers unpaid first: nothing changes
        val ways = openPayWays(subscribe, R.id.tv_subscribe, RechargeMemberDialogFragment::class.java.name)
        assertEquals(listOf("Google Play", "Card", "Local payment"), texts(ways, R.id.tv_pay_name))
        ways.getChildAt(0).performClick()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "The payment was not completed" }
        // After the unpaid store answer the account has no VIP end date.
        assertNull(server.account(account.id).vipUntil)

        StoreBilling.answerNextPaid()
        openPayWays(subscribe, R.id.tv_subscribe, RechargeMemberDialogFragment::class.java.name).getChildAt(0).performClick()
        // After a paid answer for price index 1, the app's user turns VIP with noble 1 and the
        // server stores vip_90 as the product.
        TestServer.waitFor { AppUser.getInstance().user.isVip }
        assertEquals(1, AppUser.getInstance().user.noble)
        assertEquals("vip_90", server.account(account.id).vipProductId)

        // the other card: the super vip prices, in two columns, paid on the web
        subscribe.findViewById<View>(R.id.iv_switch).performClick()
        layOut(grid)
        assertEquals(2, grid.count)
        assertEquals(2, grid.numColumns)
        // Earlier toasts are cleared so that the wait below reads only this payment's toast.
        ShadowToast.reset()
        StoreBilling.answerNextPaid()
        // Pay way index 1 is a web way here. Success is read from its toast, and the server then
        // holds super_vip_30.
        openPayWays(subscribe, R.id.tv_subscribe, RechargeMemberDialogFragment::class.java.name).getChildAt(1).performClick()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "Payment successful" }
        assertEquals("super_vip_30", server.account(account.id).superVipProductId)
    }

    @Test
    fun chatCoinPageListsGoodsAndPowersAndBuysCoins() {
        val account = TestServer.login()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        LCChatCoinRechargeActivity.start(home, 48, 7)
        val page = Robolectric.buildActivity(LCChatCoinRechargeActivity::class.java, TestServer.nextScreen(home)).setup().get()
        val goods = page.findViewById<ListView>(R.id.lvGoods)
        val powers = page.findViewById<ListView>(R.id.lvPower)
        // The goods list and the power list fill from the server separately, with two and three
        // rows.
        TestServer.waitFor { goods.adapter?.count == 2 && powers.adapter?.count == 3 }
        val row = page.findViewById<LinearLayout>(R.id.llPayway)
        // The pay-way row has three entries. Selecting the second one deselects the first.
        assertEquals(3, row.childCount)
        row.getChildAt(1).performClick()
        TestServer.waitFor { row.getChildAt(1).isSelected && !row.getChildAt(0).isSelected }
        // Goods row 1 is picked before buying. Its paid purchase later yields 600 chat coins.
        page.findViewById<ListView>(R.id.lvGoods).performItemClick(null, 1, 1)

        page.findViewById<View>(R.id.tvBuy).performClick()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "The payment was not completed" }
        // The unpaid answer leaves the chat coins at zero on the server.
        assertEquals(0, server.account(account.id).chatCoin)
        StoreBilling.answerNextPaid()
        page.findViewById<View>(R.id.tvBuy).performClick()
        TestServer.waitFor { page.findViewById<TextView>(R.id.tv_chat_coin).text.toString() == "My chat coins: 600" }
        assertEquals(600, server.account(account.id).chatCoin)
    }

    @Test
    fun aPaidPurchaseLeftUncreditedIsCreditedOnResumeAndOnlyOnce() {
        val account = TestServer.login()
        val ctx = RuntimeEnvironment.getApplication()
        var purchase: StoreBilling.Purchase? = null
        // The order callback supplies the order and product ids. The store is told to answer paid,
        // and the finished purchase is kept for later checks.
        PayUtil.order(ctx, 1, 1, 0, 0, null) { orderId, productId ->
            StoreBilling.answerNextPaid()
            StoreBilling.purchase(orderId, productId) { purchase = it }
        }
        TestServer.waitFor { purchase != null }
        // Nothing has been settled yet, so the server's gold is still zero.
        assertEquals(0, server.account(account.id).giftCount)
        // the app was closed before the server saw the payment: the next pay screen shows it
        openMembership()
        // The purchase leaving the pending list marks that the opened page settled it.
        TestServer.waitFor { !StoreBilling.pendingPurchases().contains(purchase) }
        // the server's gold: the app's may still be overwritten by the page's own my_info reply, which races with it
        assertEquals(100, server.account(account.id).giftCount)
        PayUtil.settle(ctx, purchase!!)
        // A second settle of the same purchase is refused with "order already paid", and the gold
        // stays at 100 and is not doubled.
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "order already paid" }
        assertEquals(100, server.account(account.id).giftCount)
        // the recharge is in the next page's marquee
        val marquee = openMembership().findViewById<ViewGroup>(R.id.mqvGold)
        TestServer.waitFor { marquee.childCount > 0 }
        // The marquee on a newly opened page shows the recharge, naming the logged-in test
        // account.
        assertEquals("tester bought 100 Gold", (marquee.getChildAt(0) as TextView).text.toString())
    }

    /**
     * Builds a new MainActivity on every call and taps its membership row. The membership page is
     * then built from the intent that home started.
     */
    private fun openMembership(): LCMembershipActivity2 {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.tv_membership).performClick()
        return Robolectric.buildActivity(LCMembershipActivity2::class.java, TestServer.nextScreen(home)).setup().get()
    }

    /** The service settings as the app takes them from the session at start. */
    private fun loadConfig() {
        var loaded = false
        // Uses the app's own HTTP helper on the session path and hands its data object to the user
        // config manager. The flag set in the callback is what the wait watches.
        AppAsyncHttpHelper.httpsGet("/app/user/session.php", null) { _, obj ->
            PMLokApp.getInstance().userConfigManager.parseConfig(obj.getJSONObject("data"))
            loaded = true
        }
        TestServer.waitFor { loaded }
    }

    /**
     * Taps the service icon, checks the dialog's title, and taps the dialog's second item. It then
     * asserts that the dialog has closed.
     */
    private fun answerContactDialog(page: LCMembershipActivity2, message: String) {
        page.findViewById<View>(R.id.ivKefu).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(message, dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        dialog.findViewById<ViewGroup>(R.id.ll_items).getChildAt(1).performClick()
        assertFalse(dialog.isShowing)
    }

    /** Taps a price of a grid, as drawn. */
    private fun pick(grid: GridView, position: Int) {
        // Laid out first so that getChildAt(position) is the drawn row for that position. This
        // holds because the grid shows from its first item. It is laid out again after the click
        // so that the new checked state reaches the drawn children that chosen() reads.
        layOut(grid)
        grid.performItemClick(grid.getChildAt(position), position, position.toLong())
        layOut(grid)
    }

    /** Opens the pay-way dialog with the button and returns its laid-out list. */
    private fun openPayWays(page: FragmentActivity, button: Int, tag: String): RecyclerView {
        page.findViewById<View>(button).performClick()
        // The dialog fragment is added by a posted transaction. Idling the main looper runs it, so
        // the lookup by tag finds it, and !! fails the test if it is still missing.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = page.supportFragmentManager.findFragmentByTag(tag)!!
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.rcv_pay_way)
        layOut(list)
        return list
    }

    /** The prices a grid draws as chosen (in bg_choice's chosen colour). */
    private fun chosen(grid: GridView) = (0 until grid.childCount).filter {
        (grid.getChildAt(it).background.current as GradientDrawable).color!!.defaultColor == 0xFFC5CAE9.toInt()
    }

    /**
     * Reads the TextView with the given id from every child of the list, in the order drawn.
     */
    private fun texts(list: ViewGroup, id: Int) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun layOut(view: View) {
        // The width is exactly 1080 and the height at most 1920. The view is then placed at its
        // measured height, so a short grid keeps its own height instead of being stretched.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, view.measuredHeight)
    }
}
