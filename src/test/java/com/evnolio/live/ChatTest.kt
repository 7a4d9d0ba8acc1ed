package com.evnolio.live

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.evnolio.live.activity.LCAudioChatViewActivity
import com.evnolio.live.activity.LCChatActivity
import com.evnolio.live.bean.Call
import com.evnolio.live.bean.ChatUser
import com.evnolio.live.db.utils.DaoUtils
import com.evnolio.live.fragment.InsufficientBalanceFragment
import com.evnolio.live.fragment.RechargeDialogFragment
import com.evnolio.live.util.FirstChatGiftManager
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.LocalServer

/** The chat: this app on one side, the other side a second account played over the server's paths and socket. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private var peer: Peer? = null

    @After
    fun closePeer() {
        peer?.close()
        TestServer.server.chats.apply { forceVip = false; forceGift = false; msgCostType = 0 }
    }

    @Test
    fun textMessagesGoBothWaysIntoTheChatAndItsStore() {
        val me = TestServer.login("fan", 1)
        val ann = TestServer.server.createAccount("ann", 2)
        peer = Peer(ann)
        WebSocketUtil.getInstance().login()
        TestServer.waitFor { TestServer.server.calls.online(me.id) }
        val chat = openChat(ann)

        chat.findViewById<EditText>(R.id.et_chat_act_edit_msg).setText("Hello Ann")
        chat.findViewById<View>(R.id.btn_chat_msg_send).performClick()
        TestServer.waitFor { rows(chat).contains("Hello Ann") }
        assertEquals("", chat.findViewById<EditText>(R.id.et_chat_act_edit_msg).text.toString())
        TestServer.waitFor { peer!!.messages.any { it.optString("content") == "Hello Ann" } }

        // Ann types, then answers: the notice shows in the title, the answer in the open chat
        peer!!.send("action=inputing&user_id=${me.id}")
        TestServer.waitFor { chat.findViewById<TextView>(R.id.header_tv_title).text == "Typing…" }
        Peer.get(ann, "/app/mailbox/send_message.php", "user_id=${me.id}&content=Hi+there")
        TestServer.waitFor { rows(chat).contains("Hi there") }

        val stored = DaoUtils.getChatMessageManager().getMessages(me.id, ann.id)
        assertEquals(listOf("Hello Ann" to true, "Hi there" to false), stored.map { it.mContent to it.mIsMine })
    }

    @Test
    fun theGiftPanelFillsFromTheServerAndSendsAGiftOrAsksForGold() {
        val me = TestServer.login("fan", 1).apply { giftCount = 30 }
        AppUser.getInstance().user.giftCount = 30
        val ann = TestServer.server.createAccount("ann", 2)
        peer = Peer(ann)
        val chat = openChat(ann)

        chat.findViewById<View>(R.id.iv_present).performClick()
        TestServer.waitFor { chat.findViewById<View>(R.id.panel).visibility == View.VISIBLE }
        val grid = chat.findViewById<GridView>(R.id.gv_present)
        assertEquals("Rose", (grid.adapter.getItem(0) as com.evnolio.live.present.bean.Present).name)
        grid.performItemClick(null, 0, 0)
        chat.findViewById<View>(R.id.tv_send).performClick()
        TestServer.waitFor { rows(chat).contains("Gift: Rosex1") }
        assertEquals(20, me.giftCount)
        assertEquals(20, AppUser.getInstance().user.giftCount)
        TestServer.waitFor { peer!!.messages.any { it.optString("type") == "present" } }

        // the Ring costs 100: the recharge prompt, and nothing is sent
        grid.performItemClick(null, 3, 3)
        chat.findViewById<View>(R.id.tv_send).performClick()
        TestServer.waitFor { dialog(chat) is InsufficientBalanceFragment }
        assertEquals(20, me.giftCount)
    }

    @Test
    fun thePaidChatRefusalsOfTheServerEachOpenTheirDialog() {
        TestServer.login("fan", 1)
        val ann = TestServer.server.createAccount("ann", 2)
        val chat = openChat(ann)

        TestServer.server.chats.forceVip = true
        send(chat, "one")
        TestServer.waitFor { dialog(chat) is RechargeDialogFragment }
        dismissDialogs(chat)

        TestServer.server.chats.forceVip = false
        TestServer.server.chats.forceGift = true
        TestServer.waitFor { FirstChatGiftManager.getInstance().giftModel != null }
        send(chat, "two")
        TestServer.waitFor { dialog(chat) is RechargeDialogFragment }
        dismissDialogs(chat)

        TestServer.server.chats.forceGift = false
        TestServer.server.chats.msgCostType = 1
        send(chat, "three")
        TestServer.waitFor { dialog(chat) is InsufficientBalanceFragment }
        assertTrue(rows(chat).none { it in listOf("one", "two", "three") })
    }


    @Test
    fun aContactIsUnlockedForGoldByAMemberAndCopied() {
        val me = TestServer.login("fan", 1).apply { giftCount = 150 }
        val ann = TestServer.server.createAccount("ann", 2).apply { identity = mutableMapOf<String, Any>("whatsapp" to "+15550123") }
        val chat = openChat(ann)

        AppUser.getInstance().user.noble = 0
        chat.findViewById<View>(R.id.ll_check_whats).performClick()
        TestServer.waitFor { dialog(chat) is RechargeDialogFragment }
        dismissDialogs(chat)

        AppUser.getInstance().user.noble = 1
        chat.findViewById<View>(R.id.ll_check_whats).performClick()
        TestServer.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_check) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_check).performClick()
        TestServer.waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_weixin)?.text == "+15550123" }
        assertEquals(50, me.giftCount)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_copy).performClick()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "WhatsApp copied" }

        // Twitter costs 80 of the 50 left: the recharge prompt
        ann.identity["twitter"] = "@ann"
        chat.findViewById<View>(R.id.ll_check_qq).performClick()
        TestServer.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_check)?.isShown == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_check).performClick()
        TestServer.waitFor { dialog(chat) is InsufficientBalanceFragment }
        assertEquals(50, me.giftCount)
    }

    @Test
    fun callsStartFromTheChatWhenTheGoldPaysAMinute() {
        TestServer.login("fan", 1)
        AppUser.getInstance().user.giftCount = 40
        val ann = TestServer.server.createAccount("ann", 2)
        val target = ChatUser().apply { mId = ann.id; mNickname = ann.nickname; sex = 2; mVideoPrice = 60; mAudioPrice = 30 }
        val chat = openChat(target)

        chat.findViewById<View>(R.id.iv_video_call).performClick()
        TestServer.waitFor { dialog(chat) is InsufficientBalanceFragment }
        dismissDialogs(chat)

        chat.findViewById<View>(R.id.btn_plus).performClick()
        chat.findViewById<View>(R.id.btn_audio).performClick()
        val call = TestServer.nextScreen(chat)
        assertEquals(LCAudioChatViewActivity::class.java.name, call.component!!.className)
        val audio = call.getSerializableExtra(LCAudioChatViewActivity.PARAM_CALL) as Call
        assertEquals(2, audio.type)
        assertEquals("${ann.id}", audio.aVideo.id)
        assertEquals(30, audio.aVideo.audioPrice)
    }

    private fun openChat(to: LocalServer.Account): LCChatActivity =
            openChat(ChatUser().apply { mId = to.id; mNickname = to.nickname; sex = to.sex })

    private fun openChat(target: ChatUser): LCChatActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LCChatActivity::class.java)
                .putExtra("jsonChatTarget", Gson().toJson(target))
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
            adapter.getView(it, null, list).findViewById<TextView>(R.id.tv_content).text.toString()
        }
    }

    private fun dialog(chat: LCChatActivity): DialogFragment? =
            chat.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()

    private fun dismissDialogs(chat: LCChatActivity) {
        chat.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismissNow() }
    }
}
