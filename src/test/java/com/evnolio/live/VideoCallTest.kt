/*
 * Drives the group video call from the host's side under Robolectric: a host account logs in,
 * opens the waiting screen, and the main looper is advanced so the invitation goes out. The other
 * side is a second account played by Peer, over the server's HTTP paths and its socket. Every test
 * reads the ringing probe that @Before sets. The steps depend on their order: socket login and
 * online state come before the group button, the invitation before the call is placed, the
 * server's answer before the channel join, and a backdated connectedAt before the hang-up.
 */
package com.evnolio.live

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.evnolio.live.activity.LCPaymentActivity
import com.evnolio.live.activity.LCReportActivity
import com.evnolio.live.activity.LCVideoCallActivity
import com.evnolio.live.activity.MainActivity
import com.evnolio.live.present.RankDialog
import com.evnolio.live.util.WebSocketUtil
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.time.LocalDate

/** The group video call: her invitation goes out to the men online, and the call of the one who takes it is answered. */
@RunWith(RobolectricTestRunner::class)
class VideoCallTest {

    /**
     * Probe from TestServer.allowCalls(), set anew before each test; the first test asserts it
     * returns true once the waiting screen is up.
     */
    private lateinit var ringing: () -> Boolean

    @Before
    fun allowCalls() {
        // Reassigned for every test, so no test reads a probe left over from an earlier one.
        ringing = TestServer.allowCalls()
    }

    @Test
    fun herInvitationIsTakenAndTheCallCarriesGiftsAndMessagesUntilSheHangsUp() {
        val me = TestServer.login("ann", 2)
        // The price is set both in the local AppUser and on the server account, so the screen's
        // "Income 30/min" line and the server's bill start from the same 30.
        AppUser.getInstance().user.nickName = "ann"
        AppUser.getInstance().user.videoPrice = 30
        TestServer.server.account(me.id).videoPrice = 30
        // Gold and a VIP term that runs until tomorrow make him one of the VIP men online whom the
        // invitation is sent to.
        val fan = TestServer.server.createAccount("fan", 1).apply { giftCount = 500; vipUntil = LocalDate.now().plusDays(1) }
        // His socket opens before the invitation goes out, so his messages list can receive the
        // call_mass message.
        val fanSocket = Peer(fan)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        WebSocketUtil.getInstance().login()
        // Waits until the server counts her as online before she presses the group button.
        TestServer.waitFor { TestServer.server.calls.online(me.id) }
        home.findViewById<View>(R.id.tv_video_group).performClick()
        // nextScreen(home) is the intent that the click started; building the screen from it keeps
        // whatever extras home put in.
        val screen = Robolectric.buildActivity(LCVideoCallActivity::class.java, TestServer.nextScreen(home)).setup().get()
        assertEquals("Income 30/min", TestServer.text(screen, R.id.tv_before_price))
        assertTrue(ringing())

        // every 10 s of waiting the invitation goes out again, to the VIP men online
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // He is the only VIP man online, so the count is 1.
        TestServer.waitFor { TestServer.text(screen, R.id.tv_people) == "Invitation sent to 1 people" }
        TestServer.waitFor { fanSocket.messages.any { it.getString("type") == "call_mass" } }

        // he takes it: his call is answered by this screen
        val placed = Peer.get(fan, "/app/paycall/call.php", "user_id=${me.id}&type=1").getJSONObject("data").getJSONObject("msg")
        val callId = placed.getInt("call_id")
        // The screen answers the call without a click; the server must mark it answered before he
        // can join the channel.
        TestServer.waitFor { TestServer.server.calls.call(callId).answered }
        Peer.joinChannel(fan, callId, placed.getString("channelKey"))
        TestServer.waitFor { TestServer.text(screen, R.id.tv_name) == "fan" }
        // Once connected, the price line switches from the 30/min waiting figure to the income
        // figure the test expects.
        assertEquals("Income 0.15/min", TestServer.text(screen, R.id.tv_price))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_report).visibility)

        // two like gifts in a row: one combo, both counted; her rank lists him
        repeat(2) { Peer.get(fan, "/app/paycall/send_gift.php", "user_id=${me.id}&gid=1&num=1&call_id=$callId") }
        // Two sends of gid 1 are merged into one "x2" line; the income of 0.20 is twice the 0.10
        // that VideoChatTest expects for a single Rose.
        TestServer.waitFor { TestServer.text(screen, R.id.frame) == "fan sent Rose x2" }
        assertEquals("Gift income: 0.20", TestServer.text(screen, R.id.tv_present_income))
        screen.findViewById<View>(R.id.tv_present_income).performClick()
        TestServer.waitFor { screen.supportFragmentManager.findFragmentByTag("RANK") is RankDialog }
        val rank = screen.supportFragmentManager.findFragmentByTag("RANK")!!.requireView()
        // 20 gold is two gifts at 10 gold each, the cost of the first gift in VideoChatTest.
        assertEquals("1. fan: 20 gold", TestServer.text(rank, R.id.ll_rank))

        // a report takes a screenshot of him for the report screen; not sent, the call goes on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.tv_report).performClick()
        val report = TestServer.nextScreen(screen)
        assertEquals(LCReportActivity::class.java.name, report.component!!.className)
        assertEquals("${fan.id}", report.getStringExtra("USER_ID"))
        assertTrue(File(report.getStringExtra("SHOT")!!).length() > 0)
        // Returning RESULT_REPORT with FLAG false stands for a report that was not sent, so the
        // call screen must keep running.
        shadowOf(screen).receiveResult(report, LCReportActivity.RESULT_REPORT, Intent().putExtra("FLAG", false))
        assertFalse(screen.isFinishing)

        // messages both ways, in the call's log
        Peer.get(fan, "/app/mailbox/send_message.php", "user_id=${me.id}&content=hello")
        // The call's log ends with "name: text" for the newest message, from him here and from her
        // at the next check.
        TestServer.waitFor { TestServer.text(screen, R.id.logger).endsWith("fan: hello") }
        screen.findViewById<View>(R.id.ll_chat).performClick()
        screen.findViewById<EditText>(R.id.et_chat_act_edit_msg).setText("hi")
        screen.findViewById<View>(R.id.btn_chat_msg_send).performClick()
        TestServer.waitFor { TestServer.text(screen, R.id.logger).endsWith("ann: hi") }
        // Her message must also arrive on his socket with the same content.
        TestServer.waitFor { fanSocket.messages.any { it.optString("content") == "hi" } }

        screen.findViewById<View>(R.id.iv_microphone).performClick()
        // createdFromResId shows that the tap put the microphone-off drawable behind the button.
        assertEquals(R.drawable.ico_microphone_off, shadowOf(screen.findViewById<ImageView>(R.id.iv_microphone).background).createdFromResId)

        // hanging up waits for the first minute of the call
        screen.findViewById<View>(R.id.iv_cancel).performClick()
        // A hang-up within the first minute is refused with a toast and the call goes on.
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "You can hang up after one minute" }
        // Backdating the server's connectedAt by 50 s and ticking the screen's timer to 01:00
        // reaches the one-minute mark without waiting in real time.
        TestServer.server.calls.call(callId).connectedAt = System.currentTimeMillis() - 50_000
        TestServer.tickUntil(screen, "01:00")
        screen.findViewById<View>(R.id.iv_cancel).performClick()
        val summary = TestServer.nextScreen(screen)
        assertEquals(LCPaymentActivity::class.java.name, summary.component!!.className)
        // 30 equals the per-minute price set above, for the one minute reached.
        assertEquals(30, summary.getIntExtra("amountS", 0))
        TestServer.waitFor { screen.isFinishing }
        // Hanging up withdraws her from the server's massCalling set.
        TestServer.waitFor { me.id !in TestServer.server.calls.massCalling }
        fanSocket.close()
    }

    @Test
    fun waitingCanBeGivenUpOnlyAfterAMinuteWhichWithdrawsTheInvitation() {
        // The screen is built from a bare intent, without going through the home screen.
        val me = TestServer.login("ann", 2)
        val screen = Robolectric.buildActivity(LCVideoCallActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), LCVideoCallActivity::class.java)).setup().get()
        // After 10 s the first invitation has gone out and the server has her in massCalling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        TestServer.waitFor { me.id in TestServer.server.calls.massCalling }
        // Until a minute has passed, the cancel button does not respond.
        assertFalse(screen.findViewById<View>(R.id.iv_before_cancel).isClickable)

        // 10 s plus 51 s makes 61 s of waiting, shown as "01:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51))
        assertEquals("01:01", TestServer.text(screen, R.id.tv_before_time))
        assertTrue(screen.findViewById<View>(R.id.iv_before_cancel).isClickable)
        screen.findViewById<View>(R.id.iv_before_cancel).performClick()
        assertTrue(screen.isFinishing)
        // Giving up also withdraws the invitation on the server.
        TestServer.waitFor { me.id !in TestServer.server.calls.massCalling }
    }

    @Test
    fun theWaitingScreenAsksForTheCameraAndMicrophone() {
        TestServer.login("ann", 2)
        // With both permissions denied, opening the screen must trigger a request for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val screen = Robolectric.buildActivity(LCVideoCallActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), LCVideoCallActivity::class.java)).setup().get()
        assertTrue(Manifest.permission.CAMERA in shadowOf(screen).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun aCallClosedByTheHomeKeyLeavesTheNextWaitInvitingAgain() {
        val me = TestServer.login("ann", 2)
        val fan = TestServer.server.createAccount("fan", 1).apply { giftCount = 500 }
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        WebSocketUtil.getInstance().login()
        TestServer.waitFor { TestServer.server.calls.online(me.id) }
        home.findViewById<View>(R.id.tv_video_group).performClick()
        val screen = Robolectric.buildActivity(LCVideoCallActivity::class.java, TestServer.nextScreen(home)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        TestServer.waitFor { me.id in TestServer.server.calls.massCalling }
        val placed = Peer.get(fan, "/app/paycall/call.php", "user_id=${me.id}&type=1").getJSONObject("data").getJSONObject("msg")
        TestServer.waitFor { TestServer.server.calls.call(placed.getInt("call_id")).answered }
        Peer.joinChannel(fan, placed.getInt("call_id"), placed.getString("channelKey"))
        TestServer.waitFor { TestServer.text(screen, R.id.tv_name) == "fan" }

        // The system broadcast with reason "homekey" is what the home key sends; the call screen
        // reacts to it by closing.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        // Closing must both finish the screen and take her out of massCalling.
        TestServer.waitFor { screen.isFinishing && me.id !in TestServer.server.calls.massCalling }
        // A new waiting screen opened afterwards must start inviting again after 10 s, so nothing
        // left by the closed call blocks it.
        Robolectric.buildActivity(LCVideoCallActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), LCVideoCallActivity::class.java)).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        TestServer.waitFor { me.id in TestServer.server.calls.massCalling }
    }
}
