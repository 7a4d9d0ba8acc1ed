/*
 * Drives the voice call screen under Robolectric against the test server. Each test logs in one
 * side, creates the other side as a server account, and steps a call from ringing to its bill.
 * Billing is tested by moving the call's connectedAt back on the server and then waiting for the
 * screen's timer, so the keep-alive charges for every minute begun. The caller tests end on the
 * payment screen, built from the intent the app started, whose texts and extras carry the amounts.
 */
package com.evnolio.live

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import com.evnolio.live.activity.LCAudioChatViewActivity
import com.evnolio.live.activity.LCPaymentActivity
import com.evnolio.live.activity.MainActivity
import com.evnolio.live.bean.Call
import com.evnolio.live.fragment.FreeCallTimeUpFragment
import com.evnolio.live.present.widget.PresentPanel
import com.evnolio.live.util.WebSocketUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Voice calls: this app on one side, the other side a second account played over the server's paths and socket. */
@RunWith(RobolectricTestRunner::class)
class AudioChatTest {

    /**
     * Set before each test from TestServer.allowCalls; the first test polls it before the other
     * side answers.
     */
    private lateinit var ringing: () -> Boolean

    @Before
    fun allowCalls() {
        ringing = TestServer.allowCalls()
    }

    @Test
    fun placingACallBillsItsMinutesAndShowsTheSummaryOnHangUp() {
        // The caller starts with 100 gold. A 10-gold rose and two 30-gold minutes leave 100 - 10 -
        // 60 = 30, the balance the summary shows.
        val me = TestServer.login("caller", 1).apply { giftCount = 100 }
        AppUser.getInstance().user.nickName = "caller"
        // This audioPrice of 30 is what the price label must show as 30 gold/min.
        val anchor = TestServer.server.createAccount("anchor", 2).apply { audioPrice = 30 }
        val anchorSocket = Peer(anchor)
        val screen = TestServer.callScreen(LCAudioChatViewActivity::class.java, 2, anchor)
        val activity = screen.get()
        assertEquals("30 gold/min", TestServer.text(activity, R.id.tv_price))

        // Blocks until the server offers the call on the other side's socket, and returns its id
        // for answering and for the server lookups below.
        val callId = anchorSocket.waitForCall()
        TestServer.waitFor { ringing() }
        anchorSocket.answer(callId)
        // Both the status text and the server's connectedAt are awaited, so later billing counts
        // from a start time that is already set.
        TestServer.waitFor { TestServer.text(activity, R.id.tv_status) == "On the call" && TestServer.server.calls.call(callId).connectedAt > 0 }

        activity.findViewById<View>(R.id.iv_follow).performClick()
        TestServer.waitFor {
            // Following is checked twice: in the button's drawable resource here, and in the
            // caller's follow list on the server below.
            shadowOf(activity.findViewById<ImageView>(R.id.iv_follow).drawable).createdFromResId == R.drawable.btn_followed
        }
        assertTrue(anchor.id in me.follows)

        // a gift from the panel: the first of the list, a rose of 10 gold
        activity.findViewById<View>(R.id.iv_present).performClick()
        val panel = activity.findViewById<PresentPanel>(R.id.panel)
        TestServer.waitFor { panel.visibility == View.VISIBLE }
        // Picks position 0 of the gift grid, the rose, before Send.
        panel.findViewById<GridView>(R.id.gv_present).performItemClick(null, 0, 0)
        panel.findViewById<View>(R.id.tv_send).performClick()
        TestServer.waitFor { TestServer.text(activity, R.id.frame) == "caller sent Rose x1" }
        // 100 - 10 = 90: the gift is taken from the balance at once, before any minute is billed.
        assertEquals(90, me.giftCount)

        activity.findViewById<View>(R.id.iv_microphone).performClick()
        activity.findViewById<View>(R.id.iv_speaker).performClick()
        // Each button was tapped once, so both are off; the state is read from the background
        // resource, not from a flag.
        assertEquals(R.drawable.ic_microphone_off, shadowOf(activity.findViewById<ImageView>(R.id.iv_microphone).background).createdFromResId)
        assertEquals(R.drawable.ic_speaker_off, shadowOf(activity.findViewById<ImageView>(R.id.iv_speaker).background).createdFromResId)

        // a minute and a second of talk: two minutes begun, charged by the keep-alive
        TestServer.server.calls.call(callId).connectedAt -= 61_000
        // The timer is awaited at 01:01, so the app's elapsed time matches the start moved on the
        // server before the charge is checked.
        TestServer.tickUntil(activity, "01:01")
        // 90 - 2 × 30 = 30 after the two minutes begun.
        TestServer.waitFor { me.giftCount == 30 }

        activity.findViewById<View>(R.id.iv_cancel).performClick()
        // Hanging up starts the summary. Robolectric only records the intent, so the payment
        // screen is built from it by hand.
        val summary = TestServer.nextScreen(activity)
        assertEquals(LCPaymentActivity::class.java.name, summary.component!!.className)
        val payment = Robolectric.buildActivity(LCPaymentActivity::class.java, summary).setup().get()
        // The 60 gold for the two minutes and the 30 left are shown apart from the 10-gold gift.
        assertEquals("Paid: 60 gold", TestServer.text(payment, R.id.tv_amount))
        assertEquals("Balance: 30 gold", TestServer.text(payment, R.id.tv_account))
        assertEquals("Gifts: 10 gold", TestServer.text(payment, R.id.tv_present))
        // Only the prefix is compared, because the seconds may have moved past 01:01 by the time
        // of the hang-up.
        assertTrue(TestServer.text(payment, R.id.tv_time).startsWith("Call time: 01:0"))
        anchorSocket.close()
    }

    @Test
    fun aCallFromTheSocketIsAnsweredWithIncomeAndCountsTheGiftCombo() {
        val me = TestServer.login("anchor", 2)
        AppUser.getInstance().user.audioPrice = 30
        // The price is set both on the app's cached user and on the server account, so the app and
        // the server work from the same 30.
        TestServer.server.account(me.id).audioPrice = 30
        val caller = TestServer.server.createAccount("fan", 1).apply { giftCount = 500 }
        // The main screen is open to receive the socket's call offer and start the call screen
        // from it.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        WebSocketUtil.getInstance().login()
        var placed: JSONObject? = null
        // Placing the call is retried until the server replies with result 1. The kept reply also
        // carries the call_id and channelKey used below.
        TestServer.waitFor {
            placed = Peer.get(caller, "/app/paycall/call.php", "user_id=${me.id}&type=2")
            placed!!.getJSONObject("data").optInt("result") == 1
        }
        val callId = placed!!.getJSONObject("data").getJSONObject("msg").getInt("call_id")
        val offered = TestServer.nextScreen(home)
        // The offered Call marks this side as the receiver.
        assertTrue((offered.getSerializableExtra(LCAudioChatViewActivity.PARAM_CALL) as Call).isReceiver)
        val screen: LCAudioChatViewActivity? = Robolectric.buildActivity(LCAudioChatViewActivity::class.java, offered).setup().get()
        // the screen the socket opened answers: income is the price times the divide rate
        TestServer.waitFor { TestServer.text(screen!!, R.id.tv_price) == "Income 0.15/min" }
        // The caller joins the channel with the key from the call reply, as the other app would.
        Peer.joinChannel(caller, callId, placed!!.getJSONObject("data").getJSONObject("msg").getString("channelKey"))
        // the caller joined: hanging up stays locked for the first minute
        TestServer.waitFor { screen!!.findViewById<View>(R.id.tv_hang_off_tips).visibility == View.VISIBLE }

        // Two single roses sent back to back show as one combo, x2.
        repeat(2) { Peer.get(caller, "/app/paycall/send_gift.php", "user_id=${me.id}&gid=1&num=1&call_id=$callId") }
        TestServer.waitFor { TestServer.text(screen!!, R.id.frame).endsWith("x2") }
        assertEquals("fan sent Rose x2", TestServer.text(screen!!, R.id.frame))

        Peer.get(caller, "/app/paycall/hangup.php", "call_id=$callId")
        val summary = billAfterKeepAlive(screen!!)
        // 20 = two 10-gold roses, reported to the bill as presentS.
        assertEquals(20, summary.getIntExtra("presentS", 0))
    }

    @Test
    fun freeTimeComesFirstAndTheCallEndsWhenTheBalanceRunsShort() {
        // The 30 gold covers exactly one 30-gold minute, and 30 free seconds are used before it.
        val me = TestServer.login("caller", 1).apply { giftCount = 30; superFreeVideoTime = 30 }
        AppUser.getInstance().parseUser(JSONObject().put("sex", 1))
        val anchor = TestServer.server.createAccount("anchor", 2).apply { audioPrice = 30 }
        val anchorSocket = Peer(anchor)
        val activity = TestServer.callScreen(LCAudioChatViewActivity::class.java, 2, anchor).get()
        val callId = anchorSocket.waitForCall()
        anchorSocket.answer(callId)
        TestServer.waitFor { TestServer.server.calls.call(callId).connectedAt > 0 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_count_down).visibility)
        // At connect the countdown shows all 30 free seconds.
        assertEquals("00:30", TestServer.text(activity, R.id.countdown_view))

        // 70 s: the 30 free seconds, then one paid minute begun; the free countdown has ended, told 5 s before
        TestServer.server.calls.call(callId).connectedAt -= 70_000
        TestServer.tickUntil(activity, "00:30")
        // The time-up notice is found by its class-name tag.
        assertTrue(activity.supportFragmentManager.findFragmentByTag(FreeCallTimeUpFragment::class.java.name) != null)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rl_guard_call_countdown).visibility)
        // The minute begun after the free time costs 30, so 30 - 30 = 0 gold, and the free time is
        // used up.
        TestServer.waitFor { me.giftCount == 0 && me.superFreeVideoTime == 0 }

        // the second paid minute cannot be paid: the call ends with its bill
        TestServer.server.calls.call(callId).connectedAt -= 31_000
        // In all 70 + 31 = 101 s, of which 71 are paid, so a second paid minute begins that 0 gold
        // cannot cover.
        val summary = billAfterKeepAlive(activity)
        assertEquals("The balance is not enough, the call has ended", summary.getStringExtra("desc"))
        // amountS counts only the one minute that was paid.
        assertEquals(30, summary.getIntExtra("amountS", 0))
        anchorSocket.close()
    }

    @Test
    fun freeTimeShorterThanFiveSecondsIsToldOnce() {
        // Three free seconds are fewer than the 5-second warning lead, so the notice has to appear
        // as soon as the call starts.
        TestServer.login("caller", 1).apply { giftCount = 30; superFreeVideoTime = 3 }
        AppUser.getInstance().parseUser(JSONObject().put("sex", 1))
        val anchor = TestServer.server.createAccount("anchor", 2).apply { audioPrice = 30 }
        val anchorSocket = Peer(anchor)
        val activity = TestServer.callScreen(LCAudioChatViewActivity::class.java, 2, anchor).get()
        val callId = anchorSocket.waitForCall()
        anchorSocket.answer(callId)
        TestServer.waitFor { TestServer.server.calls.call(callId).connectedAt > 0 }
        // Running to 00:02 gives the app several ticks in which a repeated notice could be added.
        TestServer.tickUntil(activity, "00:02")
        // The fragments are counted rather than found by tag, so a second notice would fail this
        // check.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is FreeCallTimeUpFragment })
        anchorSocket.close()
    }

    /**
     * The bill's screen that the next keep-alive opens, the app's clock running until then: the last keep-alive's reply,
     * which schedules the next, may still be on its way.
     */
    private fun billAfterKeepAlive(activity: Activity): Intent {
        var screen: Intent? = null
        // Robolectric's nextStartedActivity removes the intent it returns, so the first non-null
        // one is kept in screen.
        TestServer.runUntil { shadowOf(activity).nextStartedActivity?.also { screen = it } != null }
        return screen!!
    }
}
