/*
 * Exercises the chat screen under Robolectric against the test server. The other account acts
 * through Peer: its socket, direct server paths, or a stored history handed in through the start
 * intent. Each test opens LCChatActivity through openChat with a Gson-serialized ChatUser, and
 * reads the conversation through rows, which renders every adapter row and takes its content text.
 * After each test the peer's socket is closed and the server's chat switches are reset.
 */
package com.evnolio.live

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.evnolio.live.activity.LCAudioChatViewActivity
import com.evnolio.live.activity.LCChatActivity
import com.evnolio.live.activity.LCVideoChatViewActivity
import com.evnolio.live.bean.Call
import com.evnolio.live.bean.ChatMessage
import com.evnolio.live.bean.ChatUser
import com.evnolio.live.db.utils.DaoUtils
import com.evnolio.live.fragment.InsufficientBalanceFragment
import com.evnolio.live.fragment.RechargeDialogFragment
import com.evnolio.live.util.FirstChatGiftManager
import com.evnolio.live.util.UserScriptManager
import com.evnolio.live.util.WebSocketUtil
import com.google.gson.Gson
import com.handmark.pulltorefresh.library.PullToRefreshListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.LocalServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO

/** The chat: this app on one side, the other side a second account played over the server's paths and socket. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Set only by tests that need the other side's socket; closePeer closes it afterwards.
     */
    private var peer: Peer? = null

    @After
    fun closePeer() {
        peer?.close()
        // Resets the server chat switches these tests change, so one test's refusal mode or report
        // setting does not carry into the next.
        TestServer.server.chats.apply { forceVip = false; forceGift = false; msgCostType = 0; tipoffShow = 0; tipoffAfterVipShow = 0 }
    }

    @Test
    fun textMessagesGoBothWaysIntoTheChatAndItsStore() {
        val me = TestServer.login("fan", 1)
        val ann = TestServer.server.createAccount("ann", 2)
        peer = Peer(ann)
        WebSocketUtil.getInstance().login()
        // This app logs into the socket and waits until the server counts it online, so messages
        // from the other side arrive live.
        TestServer.waitFor { TestServer.server.calls.online(me.id) }
        val chat = openChat(ann)

        chat.findViewById<EditText>(R.id.et_chat_act_edit_msg).setText("Hello Ann")
        chat.findViewById<View>(R.id.btn_chat_msg_send).performClick()
        TestServer.waitFor { rows(chat).contains("Hello Ann") }
        // Sending clears the input box.
        assertEquals("", chat.findViewById<EditText>(R.id.et_chat_act_edit_msg).text.toString())
        // The other side's socket receiving the text shows it went through the server, not only
        // into the local list.
        TestServer.waitFor { peer!!.messages.any { it.optString("content") == "Hello Ann" } }

        // Ann types, then answers: the notice shows in the title, the answer in the open chat
        peer!!.send("action=inputing&user_id=${me.id}")
        TestServer.waitFor { chat.findViewById<TextView>(R.id.header_tv_title).text == "Typing…" }
        Peer.get(ann, "/app/mailbox/send_message.php", "user_id=${me.id}&content=Hi+there")
        TestServer.waitFor { rows(chat).contains("Hi there") }

        val stored = DaoUtils.getChatMessageManager().getMessages(me.id, ann.id)
        // The local store keeps both messages in order, with mIsMine telling the sent one from the
        // received one.
        assertEquals(listOf("Hello Ann" to true, "Hi there" to false), stored.map { it.mContent to it.mIsMine })
    }

    @Test
    fun theGiftPanelFillsFromTheServerAndSendsAGiftOrAsksForGold() {
        val me = TestServer.login("fan", 1).apply { giftCount = 30 }
        // Gold is set on both the server account and the app's cached user, and both are checked
        // after the gift.
        AppUser.getInstance().user.giftCount = 30
        val ann = TestServer.server.createAccount("ann", 2)
        peer = Peer(ann)
        val chat = openChat(ann)

        chat.findViewById<View>(R.id.iv_present).performClick()
        TestServer.waitFor { chat.findViewById<View>(R.id.panel).visibility == View.VISIBLE }
        val grid = chat.findViewById<GridView>(R.id.gv_present)
        // The gift grid is filled from the server, and position 0 is the rose.
        assertEquals("Rose", (grid.adapter.getItem(0) as com.evnolio.live.present.bean.Present).name)
        grid.performItemClick(null, 0, 0)
        chat.findViewById<View>(R.id.tv_send).performClick()
        TestServer.waitFor { rows(chat).contains("Gift: Rosex1") }
        // 30 - 10 = 20 on the server, and the cached user shows the same.
        assertEquals(20, me.giftCount)
        assertEquals(20, AppUser.getInstance().user.giftCount)
        TestServer.waitFor { peer!!.messages.any { it.optString("type") == "present" } }

        // the Ring costs 100: the recharge prompt, and nothing is sent
        grid.performItemClick(null, 3, 3)
        chat.findViewById<View>(R.id.tv_send).performClick()
        TestServer.waitFor { dialog(chat) is InsufficientBalanceFragment }
        // Still 20: the refused ring was not charged.
        assertEquals(20, me.giftCount)
    }

    @Test
    fun thePaidChatRefusalsOfTheServerEachOpenTheirDialog() {
        // 50 gold; the first-chat gift later costs 10, leaving 40.
        val me = TestServer.login("fan", 1).apply { giftCount = 50 }
        AppUser.getInstance().user.giftCount = 50
        val ann = TestServer.server.createAccount("ann", 2)
        val chat = openChat(ann)

        // Each switch makes the server refuse a message in its own way, and the screen must open
        // the matching dialog.
        TestServer.server.chats.forceVip = true
        send(chat, "one")
        TestServer.waitFor { dialog(chat) is RechargeDialogFragment }
        // Dismissed so the next dialog check sees only the dialog opened by the next refusal.
        dismissDialogs(chat)

        TestServer.server.chats.forceVip = false
        TestServer.server.chats.forceGift = true
        // The first-chat gift is awaited, because the dialog's Send gift opens it.
        TestServer.waitFor { FirstChatGiftManager.getInstance().giftModel != null }
        send(chat, "two")
        TestServer.waitFor { dialog(chat) is RechargeDialogFragment }
        // its Send gift opens the first-chat gift, which sends it; then she can be written to
        dialog(chat)!!.requireView().findViewById<View>(R.id.tv_left).performClick()
        // The gift dialog is a plain Dialog, so it is reached through ShadowDialog rather than the
        // fragment manager.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_send).performClick()
        // 50 - 10 = 40 once the first-chat gift has been paid.
        TestServer.waitFor { me.giftCount == 40 }
        send(chat, "gift sent")
        TestServer.waitFor { rows(chat).contains("gift sent") }

        TestServer.server.chats.forceGift = false
        // Third refusal mode: this time the answer is the insufficient-balance dialog.
        TestServer.server.chats.msgCostType = 1
        send(chat, "three")
        TestServer.waitFor { dialog(chat) is InsufficientBalanceFragment }
        // None of the refused texts reached the chat list.
        assertTrue(rows(chat).none { it in listOf("one", "two", "three") })
    }


    @Test
    fun aContactIsUnlockedForGoldByAMemberAndCopied() {
        // 150 gold; the WhatsApp unlock takes 100, leaving 50.
        val me = TestServer.login("fan", 1).apply { giftCount = 150 }
        // The server account's identity map holds the contact the dialog reveals.
        val ann = TestServer.server.createAccount("ann", 2).apply { identity = mutableMapOf<String, Any>("whatsapp" to "+15550123") }
        val chat = openChat(ann)

        // noble 0: the check opens the recharge dialog instead of the unlock dialog.
        AppUser.getInstance().user.noble = 0
        chat.findViewById<View>(R.id.ll_check_whats).performClick()
        TestServer.waitFor { dialog(chat) is RechargeDialogFragment }
        dismissDialogs(chat)

        // With noble 1 the unlock dialog opens instead.
        AppUser.getInstance().user.noble = 1
        chat.findViewById<View>(R.id.ll_check_whats).performClick()
        TestServer.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_check) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_check).performClick()
        // The revealed contact is awaited in the dialog's text view after the paid check.
        TestServer.waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_weixin)?.text == "+15550123" }
        // 150 - 100 = 50.
        assertEquals(50, me.giftCount)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_copy).performClick()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "WhatsApp copied" }

        // Twitter costs 80 of the 50 left: the recharge prompt
        ann.identity["twitter"] = "@ann"
        // This button asks for the twitter entry just added to the account.
        chat.findViewById<View>(R.id.ll_check_qq).performClick()
        TestServer.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_check)?.isShown == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_check).performClick()
        TestServer.waitFor { dialog(chat) is InsufficientBalanceFragment }
        // Unchanged at 50: the refused unlock cost nothing.
        assertEquals(50, me.giftCount)
    }

    @Test
    fun theReportButtonShowsAsTheServerSaysAndForVipUsersOnlyWhenAllowed() {
        // Set before TestServer.started, so the started app reads it.
        TestServer.server.chats.tipoffShow = 1
        val me = TestServer.started(TestServer.login("fan", 1))
        val ann = TestServer.server.createAccount("ann", 2)
        val report = openChat(ann).findViewById<TextView>(R.id.header_tv_confirm)
        // Visibility and text are compared as one pair, so a failure shows both.
        assertEquals(View.VISIBLE to "Report", report.visibility to report.text.toString())

        TestServer.server.chats.tipoffAfterVipShow = 1
        // A VIP date one day ahead together with tipoffAfterVipShow 1 hides the button.
        me.vipUntil = LocalDate.now().plusDays(1)
        TestServer.started(me)
        // INVISIBLE, not GONE: the header keeps the button's space.
        assertEquals(View.INVISIBLE, openChat(ann).findViewById<View>(R.id.header_tv_confirm).visibility)
    }

    @Test
    fun aChatOpenedWithoutATargetSaysSoAndGoesBack() {
        TestServer.login("fan", 1)
        // No jsonChatTarget extra, so the screen has no one to chat with.
        val chat = Robolectric.buildActivity(LCChatActivity::class.java).setup().get()
        // Idling shows the toast posted while the screen starts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Request error", ShadowToast.getTextOfLatestToast())
        chat.findViewById<View>(R.id.header_img_btn_back).performClick()
        assertTrue(chat.isFinishing)
    }

    @Test
    fun callsStartFromTheChatWhenTheGoldPaysAMinute() {
        TestServer.login("fan", 1)
        // 40 gold is less than the 60-gold video minute but covers the 30-gold audio minute.
        AppUser.getInstance().user.giftCount = 40
        val ann = TestServer.server.createAccount("ann", 2)
        // The prices come from this ChatUser passed in, not from the server account.
        val target = ChatUser().apply { mId = ann.id; mNickname = ann.nickname; sex = 2; mVideoPrice = 60; mAudioPrice = 30 }
        val chat = openChat(target)

        chat.findViewById<View>(R.id.iv_video_call).performClick()
        // The video call is refused for lack of gold, and no call screen starts.
        TestServer.waitFor { dialog(chat) is InsufficientBalanceFragment }
        dismissDialogs(chat)

        chat.findViewById<View>(R.id.btn_plus).performClick()
        // Audio is reached through the plus menu.
        chat.findViewById<View>(R.id.btn_audio).performClick()
        // The started intent is checked without building the call screen; the call's data travels
        // as a serialized Call.
        val call = TestServer.nextScreen(chat)
        assertEquals(LCAudioChatViewActivity::class.java.name, call.component!!.className)
        val audio = call.getSerializableExtra(LCAudioChatViewActivity.PARAM_CALL) as Call
        // Type 2, the value the voice call tests also place calls with.
        assertEquals(2, audio.type)
        // The callee id is carried as a string.
        assertEquals("${ann.id}", audio.aVideo.id)
        assertEquals(30, audio.aVideo.audioPrice)
    }

    @Test
    fun herTemplatesAreSentWithATapAndEditedUpToFiftyCharacters() {
        TestServer.started(TestServer.login("ann", 2).apply { verified = true; phone = "+15550100" })
        val fan = TestServer.server.createAccount("fan", 1)
        // no main screen, as when the chat is opened from a notification
        val chat = openChat(fan)
        val template1 = chat.findViewById<TextView>(R.id.tv_model_text1)
        // Before any template is saved, slot 1 shows the built-in template and slot 2 is hidden.
        assertEquals(chat.getString(R.string.default_char_model), template1.text.toString())
        assertEquals(View.GONE, chat.findViewById<View>(R.id.tv_model_text2).visibility)

        template1.performClick()
        // A tap on a template sends it as a chat message.
        TestServer.waitFor { rows(chat).contains(chat.getString(R.string.default_char_model)) }

        chat.findViewById<View>(R.id.btn_model).performClick()
        chat.findViewById<EditText>(R.id.et_model_1).setText("")
        chat.findViewById<EditText>(R.id.et_model_2).setText("Free tonight?")
        chat.findViewById<EditText>(R.id.et_model_3).setText("x".repeat(51))
        // Slot 3 holds 51 characters, one over the limit, so the save is refused and the editor
        // stays open.
        chat.findViewById<View>(R.id.tvs).performClick()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "At most 50 characters" }
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.ll_char_model).visibility)
        chat.findViewById<EditText>(R.id.et_model_3).setText("")
        // With slot 3 emptied the save goes through.
        chat.findViewById<View>(R.id.tvs).performClick()
        // once saved, an empty slot 1 no longer falls back to the built-in template
        assertEquals(View.GONE, template1.visibility)
        assertEquals("Free tonight?", chat.findViewById<TextView>(R.id.tv_model_text2).text.toString())
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.tv_model_text2).visibility)
        // verified, she calls from the chat
        chat.findViewById<View>(R.id.iv_video_call).performClick()
        // Only the started intent's class is checked; the call screen is not built.
        assertEquals(LCVideoChatViewActivity::class.java.name, TestServer.nextScreen(chat).component!!.className)
    }

    @Test
    fun onlyTheOlderUntakenVideoRequestsExpire() {
        TestServer.login("ann", 2)
        val fan = TestServer.server.createAccount("fan", 1)
        val target = ChatUser().apply {
            mId = fan.id; mNickname = fan.nickname; sex = 1
            // Three stored video-call requests, of content types 10, 11 and 10, are passed in the
            // target's history, so no server messages are needed.
            mMsgList = listOf(10, 11, 10).map { type -> ChatMessage(fan.id).apply { mContentType = type } }.toMutableList()
        }
        val chat = openChat(target)
        // Only the first row reads as expired; the type 11 row and the last type 10 row still read
        // as requests.
        assertEquals(listOf("Video call request expired", "Video call request", "Video call request"), rows(chat))
    }

    @Test
    fun aRecordingShorterThanASecondOrSlidAwayIsNotSent() {
        // Granted up front, so the recording starts without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestServer.login("fan", 1)
        val ann = TestServer.server.createAccount("ann", 2)
        val chat = openChat(ann)
        chat.findViewById<View>(R.id.btn_talk_msg).performClick()
        val record = chat.findViewById<View>(R.id.btn_record)
        assertEquals(View.VISIBLE, record.visibility)
        // Pressing opens the recording dialog, taken as the latest dialog.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        val voice = ShadowDialog.getLatestDialog()
        // Released at once, under a second, so the too-short warning shows.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals(View.VISIBLE, voice.findViewById<View>(R.id.ll_voice_too_short_warn).visibility)
        // 400 ms of the app's clock close the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(!voice.isShowing)
        assertTrue(rows(chat).none { it.startsWith("Voice") })

        // a second and more, but the finger slid up off the button: cancelled
        Thread.sleep(1200)
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        val again = ShadowDialog.getLatestDialog()
        // A move 500 px up switches the dialog to its cancel state.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0f, -500f, 0))
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.ll_voice_cancel).visibility)
        // Held past a second, so only the slide, not the length, stops the send.
        Thread.sleep(1100)
        record.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0f, -500f, 0))
        assertTrue(!again.isShowing)
        // A second of the app's clock gives any upload time to run, and still no voice row
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(rows(chat).none { it.startsWith("Voice") })
    }

    @Test
    fun aRecordingOfASecondOrMoreIsUploadedAndSent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestServer.login("fan", 1).giftCount = 30
        val ann = TestServer.server.createAccount("ann", 2)
        peer = Peer(ann)
        val chat = openChat(ann)
        chat.findViewById<View>(R.id.btn_talk_msg).performClick()
        val record = chat.findViewById<View>(R.id.btn_record)
        // Seconds at the press. The loop below writes a file for every second up to now, so a
        // press that crosses a second boundary still covers the name the app chose.
        val pressed = System.currentTimeMillis() / 1000
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Robolectric's recorder writes nothing: the test speaks into the file the app records to, named by the second
        for (second in pressed..System.currentTimeMillis() / 1000) {
            val name = SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Date(second * 1000)) + ".amr"
            // An AMR header plus padding gives the upload a file with content.
            File(chat.getExternalFilesDir("temp"), name).writeBytes("#!AMR\n".toByteArray() + ByteArray(320))
        }
        // Held for 1.1 s, so the recording counts as one second.
        Thread.sleep(1100)
        record.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // The other side gets a message of content_type 2 with voice_time 1.
        TestServer.waitFor { peer!!.messages.any { it.optInt("content_type") == 2 && it.optInt("voice_time") == 1 } }
        TestServer.waitFor { rows(chat).contains("Voice 1\"") }
        // The voice message cost nothing: still 30.
        assertEquals(30, AppUser.getInstance().user.giftCount)
    }

    @Test
    fun photosFromTheGalleryAreUploadedAndSentNormalOrCharged() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestServer.login("ann", 2).giftCount = 30
        val fan = TestServer.server.createAccount("fan", 1)
        peer = Peer(fan)
        val chat = openChat(fan)
        // Two rounds, plain photo then charged photo, each picked through the chooser's second
        // entry, the gallery.
        for ((button, shown) in listOf(R.id.btn_pic to "Photo", R.id.btn_charge_pic to "Charged photo")) {
            chat.findViewById<View>(R.id.btn_plus).performClick()
            chat.findViewById<View>(button).performClick()
            ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.ll_items).getChildAt(1).performClick()
            // The pick is answered with a file URI to a 64×48 JPEG written on the spot.
            val pick = shadowOf(chat).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            val picture = File.createTempFile("pic", ".jpg")
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture)
            shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            // Each kind must show exactly once before the next round starts.
            TestServer.waitFor { rows(chat).count { it == shown } == 1 }
        }
        // one taken with the camera app, which writes the picture where the app asks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // A camera activity is registered, so the capture intent resolves and the app can start
        // it.
        shadowOf(chat.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        chat.findViewById<View>(R.id.btn_plus).performClick()
        chat.findViewById<View>(R.id.btn_pic).performClick()
        // The chooser's first entry, the camera.
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.ll_items).getChildAt(0).performClick()
        val capture = shadowOf(chat).nextStartedActivityForResult
        // The test acts as the camera app and writes the JPEG to the EXTRA_OUTPUT uri the app
        // supplied.
        chat.contentResolver.openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null)
        // Two plain photo rows now: the gallery one and the camera one.
        TestServer.waitFor { rows(chat).count { it == "Photo" } == 2 }
        TestServer.waitFor { peer!!.messages.count { it.optInt("content_type") == 3 } == 3 }
        val photos = peer!!.messages.filter { it.optInt("content_type") == 3 }
        // In sending order: plain gallery photo, charged gallery photo (1), plain camera photo.
        assertEquals(listOf(0, 1, 0), photos.map { it.getInt("photo_type") })
        // Sending photos cost nothing: still 30.
        assertEquals(30, AppUser.getInstance().user.giftCount)
        // The charged photo's content is a URL the server really serves bytes from.
        assertTrue(URL(photos[1].getString("content")).readBytes().isNotEmpty())
    }

    @Test
    fun sheAsksForAGiftAndHisGiftArrivesInTheOpenChatWithItsBanner() {
        val me = TestServer.login("ann", 2)
        // Nickname set for the logged-in side whose name the gift banner shows.
        AppUser.getInstance().user.nickName = "ann"
        val fan = TestServer.server.createAccount("fan", 1).apply { giftCount = 50 }
        peer = Peer(fan)
        WebSocketUtil.getInstance().login()
        TestServer.waitFor { TestServer.server.calls.online(me.id) }
        val chat = openChat(fan)

        chat.findViewById<View>(R.id.iv_present).performClick()
        TestServer.waitFor { chat.findViewById<View>(R.id.panel).visibility == View.VISIBLE }
        // On this side the panel's button asks for the gift instead of sending it.
        assertEquals("Ask for it", chat.findViewById<TextView>(R.id.tv_send).text.toString())
        chat.findViewById<GridView>(R.id.gv_present).performItemClick(null, 0, 0)
        chat.findViewById<View>(R.id.tv_send).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_input).setText("A rose please")
        // The ask dialog takes a note, and the chat row joins the note and the gift.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        TestServer.waitFor { rows(chat).contains("A rose please (Rose x1)") }
        // The other side gets the ask as content_type 7.
        TestServer.waitFor { peer!!.messages.any { it.optInt("content_type") == 7 } }

        // The other side sends the rose straight through the server path.
        Peer.get(fan, "/app/paycall/send_gift.php", "user_id=${me.id}&gid=1&num=1")
        TestServer.waitFor { rows(chat).contains("Gift: Rosex1") }
        // Three seconds of the app's clock pass before the banner is read from the content frame's
        // direct children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val content = chat.findViewById<android.view.ViewGroup>(android.R.id.content)
        val banner = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<TextView>()
        // Exactly one banner TextView.
        assertEquals(listOf("fan sent ann Rose x1"), banner.map { it.text.toString() })
        // Stored in order: this side's ask (7) and the received gift (6).
        assertEquals(listOf(7 to true, 6 to false), DaoUtils.getChatMessageManager().getMessages(me.id, fan.id).map { it.mContentType to it.mIsMine })
    }

    @Test
    fun herChargedPhotoShowsLockedUntilHisGiftUnlocksIt() {
        val me = TestServer.login("fan", 1).apply { giftCount = 30 }
        AppUser.getInstance().user.giftCount = 30
        val ann = TestServer.server.createAccount("ann", 2)
        WebSocketUtil.getInstance().login()
        TestServer.waitFor { TestServer.server.calls.online(me.id) }
        val chat = openChat(ann)
        // The other side sends a charged photo whose file is an image on the test server.
        Peer.get(ann, "/app/mailbox/send_file_msg.php",
                "user_id=${me.id}&content_type=3&charge_photo=1&file_url=${TestServer.server.baseUrl()}/img/rose.png")
        TestServer.waitFor { rows(chat).contains("Charged photo") }
        // Rebuilds the row on each call, so it reflects the message's current state.
        fun photo() = rowView(chat, rows(chat).indexOf("Charged photo")).findViewById<View>(R.id.iv_photo)

        // locked: a tap offers the Rose that unlocks it, which sends it with the photo's id
        photo().performClick()
        // The offered unlock is one rose.
        assertEquals("x1", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_present_num).text.toString())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_send).performClick()
        // Once unlocked, the photo no longer takes taps.
        TestServer.waitFor { !photo().hasOnClickListeners() }
        // 30 - 10 = 20.
        assertEquals(20, me.giftCount)
        val stored = DaoUtils.getChatMessageManager().getMessages(me.id, ann.id).single { it.mContentType == 3 }
        // Stored photo type 2 after unlocking, where the photo test sent types 0 and 1; the server
        // also marks the photo unlocked.
        assertEquals(2, stored.mPhotoType)
        assertTrue(TestServer.server.chats.photoUnlocked(stored.mMsgId.toInt()))
    }

    @Test
    fun herScriptedQuestionReachesANewUsersChatAndIsAnsweredWithItsSecondAnswer() {
        val ann = TestServer.server.createAccount("ann", 2)
        peer = Peer(ann)
        // The question and its two answers are set before the new user logs in.
        Peer.get(ann, "/app/script/set_script.php", "content=New+here%3F&answer_one=Yes&answer_two=Just+looking")
        val me = TestServer.login("fan", 1)
        UserScriptManager.getInstance().hasInit = false // as the log-in does
        val chat = openChat(ann)
        TestServer.waitFor { rows(chat).contains("New here?") }
        val question = rowView(chat, rows(chat).indexOf("New here?"))
        // While unanswered, both answers show.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), answerViews(question).map { it.visibility })

        // Tapping the second answer sends its text as a chat message.
        answerViews(question)[1].performClick()
        TestServer.waitFor { peer!!.messages.any { it.optString("content") == "Just looking" } }
        TestServer.waitFor { rows(chat).contains("Just looking") }
        // the server no longer lists the answered question to him
        TestServer.waitFor { "New here?" !in Peer.get(me, "/app/script/user_scripts.php", "").getJSONObject("data").toString() }
        // read back from the chat store, the question is answered with its second answer, and shows only that one
        val target = ChatUser().apply { mId = ann.id; sex = 2; mMsgList = DaoUtils.getChatMessageManager().getMessages(me.id, ann.id) }
        val stored = target.mMsgList.single { it.mContent == "New here?" }
        // answerType 2 records the second answer, and both answer texts are kept.
        assertEquals(listOf(true, 2, "Yes", "Just looking"), listOf(stored.hasAnwser, stored.answerType, stored.answer_one, stored.answer_two))
        val again = openChat(target)
        // Reopened from the stored history, the question still appears once.
        assertEquals(1, rows(again).count { it == "New here?" })
        val answers = answerViews(rowView(again, rows(again).indexOf("New here?")))
        // The first answer is hidden and the chosen one shown.
        assertEquals(listOf(View.GONE to "Yes", View.VISIBLE to "Just looking"), answers.map { it.visibility to it.text.toString() })
    }

    @Test
    fun aUserWithGoldGetsNoScripts() {
        val ann = TestServer.server.createAccount("ann", 2)
        Peer.get(ann, "/app/script/set_script.php", "content=Hello+there")
        val me = TestServer.login("fan", 1)
        // With 30 gold on the cached user, no script reaches this chat.
        AppUser.getInstance().user.giftCount = 30
        UserScriptManager.getInstance().hasInit = false
        val chat = openChat(ann)
        // Waits for the script manager to finish, so the absence below is not just a fetch that
        // has not run yet.
        TestServer.waitFor { UserScriptManager.getInstance().hasInit }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(rows(chat).none { it == "Hello there" })
        // Nothing was stored for the pair either.
        assertTrue(DaoUtils.getChatMessageManager().getMessages(me.id, ann.id).isEmpty())
    }

    private fun rowView(chat: LCChatActivity, position: Int): View {
        val list: ListView = chat.findViewById<PullToRefreshListView>(R.id.ptr_chat_list).refreshableView
        // getView with no convert view renders a fresh row for the position, apart from any row on
        // screen.
        return list.adapter.getView(position, null, list)
    }

    private fun answerViews(row: View) = listOf(row.findViewById<TextView>(R.id.tv_answer_one), row.findViewById<TextView>(R.id.tv_answer_two))

    /**
     * Builds the target from a server account, carrying only its id, nickname and sex.
     */
    private fun openChat(to: LocalServer.Account): LCChatActivity =
            openChat(ChatUser().apply { mId = to.id; mNickname = to.nickname; sex = to.sex })

    private fun openChat(target: ChatUser): LCChatActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LCChatActivity::class.java)
                .putExtra("jsonChatTarget", Gson().toJson(target))
        // The target travels as JSON in jsonChatTarget, the extra the screen reads.
        return Robolectric.buildActivity(LCChatActivity::class.java, intent).setup().get()
    }

    private fun send(chat: LCChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.et_chat_act_edit_msg).setText(text)
        chat.findViewById<View>(R.id.btn_chat_msg_send).performClick()
    }

    /** The texts of the chat's rows, as the list shows them. */
    private fun rows(chat: LCChatActivity): List<String> {
        val list: ListView = chat.findViewById<PullToRefreshListView>(R.id.ptr_chat_list).refreshableView
        val adapter = list.adapter
        return (0 until adapter.count).map {
            // Each row is built anew and its text read from tv_content, so a row without that view
            // would fail here.
            adapter.getView(it, null, list).findViewById<TextView>(R.id.tv_content).text.toString()
        }
    }

    /**
     * The most recently added DialogFragment, or null when none is attached.
     */
    private fun dialog(chat: LCChatActivity): DialogFragment? =
            chat.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()

    private fun dismissDialogs(chat: LCChatActivity) {
        // dismissNow removes them at once, so the next dialog check cannot find them.
        chat.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismissNow() }
    }
}
