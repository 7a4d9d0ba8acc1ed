/*
 * Runs the drive mall screens end to end under Robolectric against the test server: grid paging
 * and refresh, day choice and preview, buying, short gold, asking and giving between friends, My
 * drives, and grid selection. Each test logs in first and then calls openMall, which also stores
 * the activity controller in mallScreen for later recreate or pause calls. Dialogs are looked up
 * by their class name as tag after the main looper is drained. Rows are read through bound so data
 * binding has run. Server state is read and set directly on the account objects, or changed over
 * HTTP through post.
 */
package com.evnolio.live

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.evnolio.live.activity.DriveMallActivity
import com.evnolio.live.activity.LCDriveMallViewModel
import com.evnolio.live.activity.LCMembershipActivity2
import com.evnolio.live.activity.LCMyDrivesActivity
import com.evnolio.live.activity.MainActivity
import com.evnolio.live.bean.DriveMall
import com.evnolio.live.config.ChatType
import com.evnolio.live.fragment.AskDriveDialog
import com.evnolio.live.fragment.DriveMallDialog
import com.evnolio.live.fragment.InsufficientBalanceFragment
import com.evnolio.live.fragment.MountAnimFragment
import com.evnolio.live.fragment.MyDriveHelp
import com.evnolio.live.fragment.SendDriveDialog
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.opensource.svgaplayer.SVGAImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import server.LocalServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class DriveMallTest {

    @Test
    @Config(qualifiers = "h1000dp") // the whole page fits: a pull up reaches the end of the grid
    fun mallPagesRefreshesAndPreviewsTheChosenDays() {
        // A logged-in account must exist before openMall, which waits for the first load of 4
        // entries.
        TestServer.login()
        val mall = openMall()
        val grid = mall.findViewById<PullToRefreshBase<GridView>>(R.id.gvDrive)
        pull(grid, up = true)
        // The first page holds 4 entries, and the pull up appends to 6 in total.
        TestServer.waitFor { grid.refreshableView.adapter.count == 6 }
        pull(grid, up = true) // the last page was reached: nothing more, the list stays
        // The count stays at 6 here, so the test waits on the loading flag going false instead.
        TestServer.waitFor { mallModel(mall).isShowLoading().value == false }
        assertEquals(6, grid.refreshableView.adapter.count)
        pull(grid, up = false)
        // A pull down reloads from the first page, replacing the 6 entries with the first 4.
        TestServer.waitFor { grid.refreshableView.adapter.count == 4 }

        val cell = cell(grid, 1)
        cell.findViewById<View>(R.id.ivDays).performClick()
        // The day choices open in a popup window, which the application shadow keeps as the latest
        // one. Child 1 is the 30-day option.
        val days = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as android.view.ViewGroup
        assertEquals("30 days: 600 gold", (days.getChildAt(1) as TextView).text.toString())
        days.getChildAt(1).performClick()
        // Builds a new cell from the adapter, so the assertions see the updated data for position
        // 1 rather than the old view.
        assertEquals("30 days ▾", cell(grid, 1).findViewById<TextView>(R.id.ivDays).text.toString())
        assertEquals("600 gold", cell(grid, 1).findViewById<TextView>(R.id.tv_price).text.toString())

        cell.findViewById<View>(R.id.tvTry).performClick()
        val player = (mall.supportFragmentManager.findFragmentByTag(MountAnimFragment::class.java.name) as MountAnimFragment)
            .requireView().findViewById<SVGAImageView>(R.id.svga_mount)
        TestServer.waitFor { player.isAnimating }
        assertEquals(View.VISIBLE, player.visibility)
        assertTrue(player.videoItem.source.endsWith("/svga/mount2.svga"))
        mallScreen.recreate() // turned: the restored player is the only one
        // Counts the fragments instead of finding one, so a second player added on restore would
        // fail the test.
        assertEquals(1, mallScreen.get().supportFragmentManager.fragments.count { it is MountAnimFragment })
    }

    @Test
    fun buyingTakesGoldAndTheMountFliesToMyDrives() {
        val me = TestServer.login()
        // Gold is set on the server-side account itself. Entry 0 costs 100, so 1000 must become
        // 900.
        me.giftCount = 1000
        val mall = openMall()
        choose(mall, 0)
        mall.findViewById<View>(R.id.tv_buy).performClick()
        // The object replacement character is stripped so that only the title's words are
        // compared.
        assertEquals("Buy for 100?", dialogText(mall, DriveMallDialog::class.java, R.id.tv_title).replace("\uFFFC", ""))
        confirm(mall)
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "Bought Scooter" }
        assertEquals(900, me.giftCount)
        assertEquals("1", mallModel(mall).showBuyAnim.value) // the mount flies to My drives

        mall.findViewById<View>(R.id.tvMyDrive).performClick()
        // nextScreen yields the intent the mall started. The activity is built from it by hand,
        // because Robolectric does not launch started activities.
        val drives = Robolectric.buildActivity(LCMyDrivesActivity::class.java, TestServer.nextScreen(mall)).setup().get()
        val list = drives.findViewById<PullToRefreshBase<ListView>>(R.id.lvDrive).refreshableView
        TestServer.waitFor { list.adapter?.count == 1 }
        // bound runs the row's pending bindings, so its text is filled before it is read.
        val row = bound(list.adapter.getView(0, null, list))
        assertEquals("Scooter", row.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("7 days left", row.findViewById<TextView>(R.id.tv_count_down).text.toString())
    }

    @Test
    fun shortGoldRefusesThePurchaseAndOffersARecharge() {
        val me = TestServer.login()
        me.giftCount = 50
        val mall = openMall()
        // Buying with no mount chosen only shows a toast.
        mall.findViewById<View>(R.id.tv_buy).performClick()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "Select a mount first" }

        choose(mall, 0)
        mall.findViewById<View>(R.id.tv_buy).performClick()
        confirm(mall)
        TestServer.waitFor { mall.supportFragmentManager.findFragmentByTag(InsufficientBalanceFragment::class.java.name) != null }
        // The gold stays at 50 and no goods were added, so nothing was charged or granted when the
        // balance was too low.
        assertEquals(50, me.giftCount)
        assertTrue(me.goods.isEmpty())
        assertEquals("Not enough gold, please recharge",
            dialogText(mall, InsufficientBalanceFragment::class.java, R.id.tv_msg))
        dialog(mall, InsufficientBalanceFragment::class.java).requireView().findViewById<View>(R.id.tv_recharge).performClick()
        // The recharge button must start the membership screen. Only the class of the started
        // intent is checked.
        assertEquals(LCMembershipActivity2::class.java.name, TestServer.nextScreen(mall).component!!.className)
    }

    @Test
    fun askingAndGivingMountsBetweenFriends() {
        val me = TestServer.login("me")
        me.giftCount = 1000
        val friend = TestServer.server.createAccount("friend", 2)
        me.follows.add(friend.id)
        val mall = openMall()
        choose(mall, 1)
        mall.findViewById<View>(R.id.tv_want).performClick()
        val friends = dialog(mall, AskDriveDialog::class.java).requireView().findViewById<ListView>(R.id.lv_friends)
        TestServer.waitFor { friends.adapter?.count == 1 }
        // Clicks item 0 with no view, which still reaches the list's item click listener.
        friends.performItemClick(null, 0, 0)
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "Asked friend" }
        // The friend's send-unread counter on the server records the ask.
        assertEquals(1, friend.sendUnread)

        // giving the chosen mount to the friend
        mall.findViewById<View>(R.id.tv_give).performClick()
        val pick = dialog(mall, SendDriveDialog::class.java).requireView().findViewById<ListView>(R.id.lv_friends)
        TestServer.waitFor { pick.adapter?.count == 1 }
        pick.performItemClick(null, 0, 0)
        assertEquals("Send Sports car to friend?", dialogText(mall, DriveMallDialog::class.java, R.id.tv_title))
        confirm(mall)
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "Sent Sports car to friend" }
        // Entry 1, the Sports car, costs 200, so 1000 becomes 800.
        assertEquals(800, me.giftCount)

        // the friend asks me for the scooter, for 30 days
        post(friend, "/app/mall/ask.php", "user_id" to "${me.id}", "mall_id" to "1", "days" to "30")
        mallScreen.pause().resume() // back on the mall
        val badge = mall.findViewById<TextView>(R.id.tv_send_unread)
        // The badge is awaited after the resume, since it must come to show the friend's one ask.
        TestServer.waitFor { badge.visibility == View.VISIBLE }
        assertEquals("1", badge.text.toString())
        mall.findViewById<View>(R.id.tv_give).performClick()
        val asks = dialog(mall, SendDriveDialog::class.java).requireView().findViewById<ListView>(R.id.lv_asks)
        TestServer.waitFor { asks.adapter.count == 1 }
        assertEquals("friend: Scooter, 30 days, 300 gold", (bound(asks.adapter.getView(0, null, asks)) as TextView).text.toString())
        // Once the send dialog lists the ask, the badge must hide.
        TestServer.waitFor { badge.visibility == View.GONE }
        asks.performItemClick(null, 0, 0)
        assertEquals("Send Scooter to friend?", dialogText(mall, DriveMallDialog::class.java, R.id.tv_title))
        confirm(mall)
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "Sent Scooter to friend" }
        // The Scooter for 30 days costs 300, as the ask row shows, so 800 becomes 500.
        assertEquals(500, me.giftCount)
        // The friend received mall entries 2 and then 1 in that order, each with a SEND_MOUNT
        // message, and has 2 unread goods.
        assertEquals(listOf("2", "1"), friend.goods.map { it["mall_id"] })
        assertEquals(listOf(ChatType.SEND_MOUNT.value, ChatType.SEND_MOUNT.value), friend.messages.map { it["type"] })
        assertEquals(2, friend.goodsUnread)
    }

    @Test
    fun myDrivesUsesStopsAndRenewsAMountAndShowsTheHelp() {
        val me = TestServer.login()
        me.giftCount = 1000
        // Buys entry 2 for 7 days over HTTP, so My drives holds one row without going through the
        // mall dialogs.
        post(me, "/app/mall/purchase.php", "mall_id" to "2", "days" to "7")
        val mall = openMall()
        mall.findViewById<View>(R.id.tvMyDrive).performClick()
        val drives = Robolectric.buildActivity(LCMyDrivesActivity::class.java, TestServer.nextScreen(mall)).setup().get()
        val list = drives.findViewById<PullToRefreshBase<ListView>>(R.id.lvDrive).refreshableView
        TestServer.waitFor { list.adapter?.count == 1 }
        val row = bound(list.adapter.getView(0, null, list))
        val use = row.findViewById<TextView>(R.id.tv_use)
        assertEquals("Use", use.text.toString())

        use.performClick()
        // Re-binds the row inside the wait, because its text only changes once pending bindings
        // run.
        TestServer.waitFor { bound(row); use.text.toString() == "Stop using" }
        // The use flag is checked on the server's copy of the single owned mount.
        assertEquals(1, me.goods.single()["use"])
        use.performClick()
        TestServer.waitFor { bound(row); use.text.toString() == "Use" }
        assertEquals(0, me.goods.single()["use"])

        row.findViewById<View>(R.id.tv_renew).performClick()
        confirm(drives)
        // The renewal adds 7 days to the 7 left, giving 14. The purchase and the renewal each take
        // 200, so 1000 becomes 600.
        TestServer.waitFor { bound(row).findViewById<TextView>(R.id.tv_count_down).text.toString() == "14 days left" }
        assertEquals(600, me.giftCount)

        drives.findViewById<View>(R.id.ivHelp).performClick()
        // Drains the looper so the help dialog's transaction is committed before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(drives.supportFragmentManager.findFragmentByTag(MyDriveHelp::class.java.name) != null)
    }

    @Test
    fun selectionFollowsTheListAndAReloadClearsIt() {
        TestServer.login()
        val mall = openMall()
        val model = mallModel(mall)
        assertFalse(model.isSelected)
        choose(mall, 3)
        assertTrue(model.isSelected)
        // The selection flags on the data follow the chosen position: only index 3 is true.
        assertEquals(listOf(false, false, false, true), model.datas.value!!.map { it.isSelected })
        model.selectPosition = 9 // past the list: nothing is selected
        assertFalse(model.isSelected)
        // Once the position is out of range, isSelected is false and no entry carries the flag.
        assertTrue(model.datas.value!!.none(DriveMall::isSelected))

        choose(mall, 2)
        pull(mall.findViewById(R.id.gvDrive), up = false)
        TestServer.waitFor { model.isShowLoading().value == false }
        assertFalse(model.isSelected)
        // After a reload, no entry stays selected and the model reports no selection.
        assertNull(model.datas.value!!.firstOrNull(DriveMall::isSelected))
    }

    /**
     * Set by openMall and used by tests to recreate, pause or resume the mall. Reading it before
     * openMall throws.
     */
    private lateinit var mallScreen: ActivityController<DriveMallActivity>

    /**
     * Opens the home screen, taps the mall entry, builds the mall from the started intent, closes
     * any help dialog and waits for the first 4 entries.
     */
    private fun openMall(): DriveMallActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.tv_drive_mall).performClick()
        mallScreen = Robolectric.buildActivity(DriveMallActivity::class.java, TestServer.nextScreen(home)).setup()
        val mall = mallScreen.get()
        (mall.supportFragmentManager.findFragmentByTag(MyDriveHelp::class.java.name) as DialogFragment?)?.dismissNow()
        val grid = mall.findViewById<PullToRefreshBase<GridView>>(R.id.gvDrive).refreshableView
        TestServer.waitFor { grid.adapter?.count == 4 }
        return mall
    }

    /**
     * A provider owned by the activity returns the instance already stored for that owner and
     * class, so tests read and drive the same model the screen uses.
     */
    private fun mallModel(mall: DriveMallActivity) =
        androidx.lifecycle.ViewModelProvider(mall)[LCDriveMallViewModel::class.java]

    /**
     * Clicks grid position with no view; the item click listener still runs.
     */
    private fun choose(mall: DriveMallActivity, position: Int) =
        mall.findViewById<PullToRefreshBase<GridView>>(R.id.gvDrive).refreshableView.performItemClick(null, position, 0)

    private fun cell(grid: PullToRefreshBase<GridView>, position: Int): View =
        bound(grid.refreshableView.adapter.getView(position, null, grid.refreshableView))

    /** A list row as the screen draws it: its bindings done. */
    private fun bound(row: View): View {
        // Binding changes wait for the next frame, so they are run now. A view with no binding is
        // returned as it is.
        DataBindingUtil.findBinding<ViewDataBinding>(row)?.executePendingBindings()
        return row
    }

    /** A finger dragging the view down (refresh) or up (more). */
    private fun pull(view: View, up: Boolean) {
        val time = SystemClock.uptimeMillis()
        // With up set, the finger moves from y 300 to 100, dragging the content up to load more.
        // Otherwise it moves from 100 to 300 to refresh.
        val (from, to) = if (up) 300f to 100f else 100f to 300f
        // All three events share one down time and are spaced 50 ms apart, forming a single
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50f, from, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 50f, to, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 50f, to, 0))
    }

    /**
     * Drains the looper so a just-shown dialog is committed, then finds it by its class name. The
     * double bang throws if no dialog with that tag is shown.
     */
    private fun <T : DialogFragment> dialog(activity: FragmentActivity, type: Class<T>): T {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return type.cast(activity.supportFragmentManager.findFragmentByTag(type.name))!!
    }

    private fun dialogText(activity: FragmentActivity, type: Class<out DialogFragment>, id: Int) =
        dialog(activity, type).requireView().findViewById<TextView>(id).text.toString()

    private fun confirm(activity: FragmentActivity) =
        dialog(activity, DriveMallDialog::class.java).requireView().findViewById<View>(R.id.tv_confirm).performClick()

    /** A request of another user of the app, made over the server's HTTP paths. */
    private fun post(account: LocalServer.Account, path: String, vararg params: Pair<String, String>) {
        // Adds the account's uid and session_id to the given pairs and URL-encodes only the
        // values. For example, the pairs mall_id 2 and days 7 produce
        // "mall_id=2&days=7&uid=...&session_id=...".
        val form = (params.toList() + listOf("uid" to "${account.id}", "session_id" to account.sessionId))
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val conn = URL(TestServer.server.baseUrl() + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(form.toByteArray()) }
        // Reading the response sends the request. Success is a body containing "code":200, and any
        // other body fails the test.
        assertTrue(conn.inputStream.readBytes().decodeToString().contains("\"code\":200"))
    }
}
