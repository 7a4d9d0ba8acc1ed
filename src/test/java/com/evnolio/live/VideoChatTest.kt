/*
 * Tests one-to-one video calls through LCVideoChatViewActivity under Robolectric, with this app as
 * the caller or as the host who answers. The other side is a second account played by Peer over
 * the server's HTTP paths and socket. @Before sets a fresh ringing probe, and @After resets
 * callForceVip, which only the last test raises on the shared server. Billing points are reached
 * by backdating the server's connectedAt or placedAt and ticking the screen's timer, not by
 * waiting in real time.
 */
package com.evnolio.live

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.evnolio.live.activity.LCChatActivity
import com.evnolio.live.activity.LCPaymentActivity
import com.evnolio.live.activity.LCReportActivity
import com.evnolio.live.activity.LCSubscribeMemberActivity2
import com.evnolio.live.activity.LCVideoChatViewActivity
import com.evnolio.live.activity.MainActivity
import com.evnolio.live.bean.Call
import com.evnolio.live.bean.ChatUser
import com.evnolio.live.fragment.FreeCallTimeUpFragment
import com.evnolio.live.fragment.RechargeDialogFragment
import com.evnolio.live.fragment.RequestGiftDialogFragment
import com.evnolio.live.present.widget.PresentPanel
import com.evnolio.live.util.PreferenceHelper
import com.evnolio.live.util.WebSocketUtil
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Video chats: this app on one side, the other side a second account played over the server's paths and socket. */
@RunWith(RobolectricTestRunner::class)
class VideoChatTest {

    /**
     * Probe from TestServer.allowCalls(); the caller test waits for it to turn true before the
     * host answers.
     */
    private lateinit var ringing: () -> Boolean

    @Before
    fun allowCalls() {
        ringing = TestServer.allowCalls()
    }

    @After
    fun resetServer() {
        // TestServer.server is shared by every test, so the VIP requirement set in the last test
        // would otherwise carry over into the others.
        TestServer.server.chats.callForceVip = 0
    }

    @Test
    fun placingAVideoCallShowsThePriceTakesGiftsAndShowsTheBillOnHangUp() {
        // 100 gold to start: the two gifts below cost 10 and 20, leaving 90 and then 70.
        val me = TestServer.login("caller", 1).apply { giftCount = 100 }
        AppUser.getInstance().user.nickName = "caller"
        val anchor = TestServer.server.createAccount("anchor", 2).apply { videoPrice = 30 }
        val anchorSocket = Peer(anchor)
        // Opens the call screen toward the host with 1 as the call type, the same value the HTTP
        // tests send as type=1.
        val activity = TestServer.callScreen(LCVideoChatViewActivity::class.java, 1, anchor).get()
        assertEquals("30 gold/min", TestServer.text(activity, R.id.tv_price))

        // waitForCall returns the id of the call that reached the host's socket; the screen must
        // be ringing before the host answers.
        val callId = anchorSocket.waitForCall()
        TestServer.waitFor { ringing() }
        anchorSocket.answer(callId)
        // tv_tips disappears once the call is answered, and the server then records a connectedAt
        // above 0.
        TestServer.waitFor { activity.findViewById<View>(R.id.tv_tips).visibility == View.GONE }
        TestServer.waitFor { TestServer.server.calls.call(callId).connectedAt > 0 }

        activity.findViewById<View>(R.id.tv_concern).performClick()
        TestServer.waitFor { TestServer.text(activity, R.id.tv_concern) == "Followed" }
        // The follow is checked on the server account as well as on the button text.
        assertTrue(anchor.id in me.follows)

        activity.findViewById<View>(R.id.iv_present).performClick()
        val panel = activity.findViewById<PresentPanel>(R.id.panel)
        TestServer.waitFor { panel.visibility == View.VISIBLE }
        // Position 0 in the gift grid is the gift that costs 10 gold, as the income line and the
        // 100 to 90 drop show.
        panel.findViewById<GridView>(R.id.gv_present).performItemClick(null, 0, 0)
        panel.findViewById<View>(R.id.tv_send).performClick()
        TestServer.waitFor { TestServer.text(activity, R.id.tv_present_income) == "Gifts: 10 gold" }
        assertEquals(90, me.giftCount)

        // she asks for a gift during the call: he sends it from her request
        WebSocketUtil.getInstance().login()
        TestServer.waitFor { TestServer.server.calls.online(me.id) }
        // The + in the form-encoded content decodes to spaces, which gives the "A kiss please"
        // text checked below.
        Peer.get(anchor, "/app/earn/demand_gift.php", "user_id=${me.id}&gid=2&num=1&content=A+kiss+please")
        TestServer.waitFor { activity.supportFragmentManager.fragments.any { it is RequestGiftDialogFragment } }
        val request = activity.supportFragmentManager.fragments.first { it is RequestGiftDialogFragment }.requireView()
        assertEquals("A kiss please", request.findViewById<TextView>(R.id.tv_msg).text.toString())
        request.findViewById<View>(R.id.tv_send).performClick()
        // 10 gold plus the 20 for gid 2 makes 30 in gifts, and 100 − 30 leaves 70 gold.
        TestServer.waitFor { TestServer.text(activity, R.id.tv_present_income) == "Gifts: 30 gold" }
        assertEquals(70, me.giftCount)

        activity.findViewById<View>(R.id.tv_present_income).performClick()
        TestServer.waitFor { activity.supportFragmentManager.findFragmentByTag("RANK") != null }
        val rank = activity.supportFragmentManager.findFragmentByTag("RANK")!!.requireView()
        assertEquals("1. caller: 30 gold", TestServer.text(rank, R.id.ll_rank))

        activity.findViewById<View>(R.id.iv_microphone).performClick()
        assertEquals(R.drawable.ico_microphone_off, shadowOf(activity.findViewById<ImageView>(R.id.iv_microphone).background).createdFromResId)

        // Backdating connectedAt by 61 s puts the call just past one minute, and the payment
        // screen then expects 60 gold, twice the price of 30.
        TestServer.server.calls.call(callId).connectedAt = System.currentTimeMillis() - 61_000
        TestServer.tickUntil(activity, "00:05")
        activity.findViewById<View>(R.id.iv_cancel).performClick()
        val summary = TestServer.nextScreen(activity)
        assertEquals(LCPaymentActivity::class.java.name, summary.component!!.className)
        // The payment screen is built from the summary intent, so it shows whatever the call
        // screen put into that intent.
        val payment = Robolectric.buildActivity(LCPaymentActivity::class.java, summary).setup().get()
        assertEquals("Paid: 60 gold", TestServer.text(payment, R.id.tv_amount))
        assertEquals("Gifts: 30 gold", TestServer.text(payment, R.id.tv_present))
        anchorSocket.close()
    }

    @Test
    fun aVideoCallFromTheSocketIsAnsweredWithIncomeGiftsAskedForAndAReportThatHangsUp() {
        val me = TestServer.login("anchor", 2)
        AppUser.getInstance().user.videoPrice = 30
        TestServer.server.account(me.id).videoPrice = 30
        val fan = TestServer.server.createAccount("fan", 1).apply { giftCount = 500 }
        val fanSocket = Peer(fan)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        WebSocketUtil.getInstance().login()
        // Retries the HTTP call until the server reports result 1, because her socket login and
        // online state arrive asynchronously.
        var placed: JSONObject? = null
        TestServer.waitFor {
            placed = Peer.get(fan, "/app/paycall/call.php", "user_id=${me.id}&type=1")
            placed!!.getJSONObject("data").optInt("result") == 1
        }
        val msg = placed!!.getJSONObject("data").getJSONObject("msg")
        val callId = msg.getInt("call_id")
        val offered = TestServer.nextScreen(home)
        // The screen that home opens must carry a Call extra marked as the receiver's side.
        assertTrue((offered.getSerializableExtra(LCVideoChatViewActivity.PARAM_CALL) as Call).isReceiver)
        val screen = Robolectric.buildActivity(LCVideoChatViewActivity::class.java, offered).setup().get()
        // The income line is already shown before he joins the channel.
        TestServer.waitFor { TestServer.text(screen, R.id.tv_price) == "Income 0.15/min" }
        Peer.joinChannel(fan, callId, msg.getString("channelKey"))
        // The report button appears only after he has joined.
        TestServer.waitFor { screen.findViewById<View>(R.id.tv_report).visibility == View.VISIBLE }

        Peer.get(fan, "/app/paycall/send_gift.php", "user_id=${me.id}&gid=1&num=1&call_id=$callId")
        TestServer.waitFor { TestServer.text(screen, R.id.frame) == "fan sent Rose x1" }
        // A single Rose gives 0.10 in gift income, half the 0.20 that VideoCallTest expects for
        // two.
        assertEquals("Gift income: 0.10", TestServer.text(screen, R.id.tv_present_income))

        screen.findViewById<View>(R.id.iv_present).performClick()
        TestServer.waitFor { screen.findViewById<View>(R.id.panel).visibility == View.VISIBLE }
        // Choosing position 1 and sending opens a dialog for the request text; its text is sent to
        // him as a message with content_type 7.
        screen.findViewById<GridView>(R.id.gv_present).performItemClick(null, 1, 1)
        screen.findViewById<View>(R.id.tv_send).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_input).setText("A kiss please")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        TestServer.waitFor { fanSocket.messages.any { it.optInt("content_type") == 7 } }
        assertTrue(fanSocket.messages.first { it.optInt("content_type") == 7 }.getString("content").contains("A kiss please"))

        screen.findViewById<View>(R.id.iv_cancel).performClick()
        // The same one-minute rule applies when this app answers a call.
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "You can hang up after one minute" }

        // the report takes a screenshot of him, which the report screen sends; a report hangs up
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.tv_report).performClick()
        val report = TestServer.nextScreen(screen)
        assertEquals("${fan.id}", report.getStringExtra("USER_ID"))
        assertTrue(File(report.getStringExtra("SHOT")!!).length() > 0)
        val reportScreen = Robolectric.buildActivity(LCReportActivity::class.java, report).setup().get()
        // The report screen sends the report itself; the server then records his id as the user_id
        // of the first report.
        reportScreen.findViewById<View>(R.id.tv_report).performClick()
        TestServer.waitFor { reportScreen.isFinishing }
        assertEquals(fan.id.toString(), TestServer.server.calls.reports[0]["user_id"])
        val result = shadowOf(reportScreen).resultIntent
        // The report screen's own result code and intent are passed back, and a sent report ends
        // the call and opens the summary.
        shadowOf(screen).receiveResult(report, shadowOf(reportScreen).resultCode, result)
        val summary = TestServer.nextScreen(screen)
        assertEquals(LCPaymentActivity::class.java.name, summary.component!!.className)
        // 10 is the price of the single Rose he sent.
        assertEquals(10, summary.getIntExtra("presentS", 0))
        fanSocket.close()
    }

    @Test
    fun freeTimeComesFirstWithItsCountdownAndTheTimeUpNotice() {
        // 30 gold and 30 free seconds; the free seconds drive the "00:30" countdown checked below.
        val me = TestServer.login("caller", 1).apply { giftCount = 30; superFreeVideoTime = 30 }
        AppUser.getInstance().parseUser(JSONObject().put("sex", 1))
        val anchor = TestServer.server.createAccount("anchor", 2).apply { videoPrice = 30 }
        val anchorSocket = Peer(anchor)
        val activity = TestServer.callScreen(LCVideoChatViewActivity::class.java, 1, anchor).get()
        val callId = anchorSocket.waitForCall()
        anchorSocket.answer(callId)
        TestServer.waitFor { TestServer.server.calls.call(callId).connectedAt > 0 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_count_down).visibility)
        assertEquals("00:30", TestServer.text(activity, R.id.countdown_view))

        // The time-up notice appears at 00:25, before the free time runs out.
        TestServer.tickUntil(activity, "00:25")
        TestServer.waitFor { activity.supportFragmentManager.findFragmentByTag(FreeCallTimeUpFragment::class.java.name) != null }
        // At 00:30 the countdown view is hidden.
        TestServer.tickUntil(activity, "00:30")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rl_guard_call_countdown).visibility)
        // Backdating by 45 s moves the call past the free 30 s, and the loop runs until both the
        // free time and the 30 gold have been used up.
        TestServer.server.calls.call(callId).connectedAt = System.currentTimeMillis() - 45_000
        TestServer.runUntil { me.giftCount == 0 && me.superFreeVideoTime == 0 }
        anchorSocket.close()
    }

    @Test
    fun aCallNobodyTakesEndsAfter65SecondsAndAnUnverifiedUserIsToldTheHostIsOffline() {
        TestServer.login("caller", 1).apply { giftCount = 100 }
        val anchor = TestServer.server.createAccount("anchor", 2).apply { videoPrice = 30 }
        val anchorSocket = Peer(anchor)
        val unanswered = TestServer.callScreen(LCVideoChatViewActivity::class.java, 1, anchor).get()
        val callId = anchorSocket.waitForCall()
        // At 60 s an unanswered call is still open, and by 66 s it has ended, which puts the limit
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertFalse(unanswered.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(unanswered.isFinishing)
        // the server has ended the call by then (its clock moved as far): she can be called again
        TestServer.server.calls.call(callId).placedAt -= 66_000
        TestServer.callScreen(LCVideoChatViewActivity::class.java, 1, anchor)
        TestServer.waitFor { anchorSocket.messages.count { it.getString("type") == "call" } == 2 }
        anchorSocket.close()

        // With the user marked unverified, a call to an account that has no open socket is refused
        // with the offline toast and the screen finishes.
        PreferenceHelper.getInstance().saveVerify(false)
        val offline = TestServer.server.createAccount("away", 2)
        val refused = TestServer.callScreen(LCVideoChatViewActivity::class.java, 1, offline).get()
        TestServer.waitFor { refused.isFinishing }
        assertEquals("The host is offline", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun whenCallsNeedVipAManWithoutItIsOfferedVipInsteadOfTheCall() {
        // Set to 1 so that calls require VIP; @After puts it back to 0.
        TestServer.server.chats.callForceVip = 1
        TestServer.started(TestServer.login("fan", 1))
        val ann = TestServer.server.createAccount("ann", 2)
        // The chat target is built by hand and passed as Gson JSON under the key the chat screen
        // reads.
        val target = ChatUser().apply { mId = ann.id; mNickname = ann.nickname; sex = 2; mVideoPrice = 60 }
        val chat = Robolectric.buildActivity(LCChatActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
                LCChatActivity::class.java).putExtra("jsonChatTarget", Gson().toJson(target))).setup().get()
        // no gold: the call screen opens all the same, to offer VIP there
        chat.findViewById<View>(R.id.iv_video_call).performClick()
        val screen = Robolectric.buildActivity(LCVideoChatViewActivity::class.java, TestServer.nextScreen(chat)).setup().get()
        TestServer.waitFor { screen.supportFragmentManager.fragments.any { it is RechargeDialogFragment } }
        val offer = screen.supportFragmentManager.fragments.first { it is RechargeDialogFragment }.requireView()
        // A man without VIP gets the recharge offer with this tip in place of the call.
        assertEquals("Become a VIP to make calls", offer.findViewById<TextView>(R.id.tv_tip).text.toString())
        offer.findViewById<View>(R.id.tv_right).performClick()
        assertEquals(LCSubscribeMemberActivity2::class.java.name, TestServer.nextScreen(screen).component!!.className)
        // Accepting opens the VIP subscription screen and closes the call screen.
        assertTrue(screen.isFinishing)
        // tv_tips is still showing, because no call was ever connected.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_tips).visibility)
    }
}
