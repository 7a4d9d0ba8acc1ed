/*
 * Robolectric tests of the profile screens: editing personal data, a field left empty, uploading
 * and playing my videos, the visitor list and its paging, invites with their shared poster, and
 * the earn plan's recharge. The logged-in account drives the UI. Other users are registered and
 * make visits over the server's HTTP paths through otherUser, visit and get. Most checks read
 * LocalServer account fields directly. Before each test, storage permission is granted and
 * FileProvider's static cache is cleared.
 */
package com.evnolio.live

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.VideoView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import billing.StoreBilling
import com.evnolio.live.activity.LCAboutVisitorActivity
import com.evnolio.live.activity.LCChatActivity
import com.evnolio.live.activity.LCEarnPlanActivity
import com.evnolio.live.activity.LCExtendDetailActivity
import com.evnolio.live.activity.LCMineVideosActivity
import com.evnolio.live.activity.LCMyInterestActivity
import com.evnolio.live.activity.LCPersonalActivity
import com.evnolio.live.activity.LCSignatureActivity
import com.evnolio.live.activity.LCUserDetailsActivity
import com.evnolio.live.activity.LCVideoActivity
import com.evnolio.live.activity.LCVideoUploadActivity
import com.evnolio.live.activity.MainActivity
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.ChatUser
import com.evnolio.live.bean.Session
import com.evnolio.live.dialog.RechargeGoldDialogFragment
import com.evnolio.live.fragment.RechargeGoldFragment
import com.evnolio.live.fragment.SelectCountryFragment
import com.evnolio.live.util.ApplicationUtil
import com.google.gson.Gson
import com.handmark.pulltorefresh.library.PullToRefreshGridView
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import server.LocalServer

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * A getter, so each test reaches its own current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun grantStorage() {
        // Granted on the shadow application before every test, so screens that check this
        // permission proceed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // FileProvider keeps the folders of the first test that used it; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun personalDataIsEditedSavedAndTheNicknameReturned() {
        val account = TestServer.started(TestServer.login("Ann"))
        // The head image points at a server image, so the avatar turns into a BitmapDrawable once
        // it has loaded.
        account.headImage = "${TestServer.server.baseUrl()}/img/ann.png"
        val page = fromHome(R.id.tv_profile, LCPersonalActivity::class.java)
        val nick = page.findViewById<TextView>(R.id.tv_info_nick)
        TestServer.waitFor { nick.text.toString() == "Ann" }
        // the avatar comes from the server's head image (the default head is a plain shape)
        TestServer.waitFor { page.findViewById<ImageView>(R.id.img_my_photo).drawable is BitmapDrawable }

        page.findViewById<View>(R.id.rl_info_nick).performClick()
        type("Annie")
        page.findViewById<View>(R.id.rl_details_birthday).performClick()
        // DatePicker months count from zero, so month 4 is May. The server later stores
        // 1995-05-20.
        ShadowDialog.getLatestDialog().findViewById<DatePicker>(R.id.date_picker).updateDate(1995, 4, 20)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        page.findViewById<View>(R.id.rl_living_place).performClick()
        idle()
        val countries = (page.supportFragmentManager.findFragmentByTag(SelectCountryFragment::class.java.name)
            as SelectCountryFragment).requireView().findViewById<ListView>(R.id.lv_country)
        TestServer.waitFor { countries.adapter != null }
        // List position 1 is saved as country 2, which the page shows as India when it is
        // reopened.
        countries.performItemClick(null, 1, 0)
        // The picker values map to stored values as the final assertion shows. Height 30 becomes
        // "170" and weight 15 becomes "55 kg". Income 2, married 1, education 3 and profession 2
        // are stored one higher: "3", "2", 4 and 3.
        for ((row, option) in listOf(R.id.rl_info_height to 30, R.id.rl_info_income to 2, R.id.rl_info_married to 1,
                R.id.rl_details_weight to 15, R.id.rl_details_education to 3, R.id.rl_details_profession to 2)) {
            page.findViewById<View>(row).performClick()
            ShadowDialog.getLatestDialog().findViewById<NumberPicker>(R.id.np_options).value = option
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        }
        page.findViewById<View>(R.id.rl_phone).performClick()
        type("+15550100")
        page.findViewById<View>(R.id.rl_facebook).performClick()
        type("ann.fb")
        // Once entered, the phone shows as Private and is saved with phone_show "0", while
        // Facebook shows as Public.
        assertEquals("Private", page.findViewById<TextView>(R.id.tv_contact_phone).text.toString())
        assertEquals("Public", page.findViewById<TextView>(R.id.tv_contact_facebook).text.toString())

        page.findViewById<View>(R.id.tv_signature).performClick()
        // The signature editor is started for a result and built from that intent. Its result is
        // handed back to the page with receiveResult.
        val editor = shadowOf(page).nextStartedActivityForResult
        val signature = Robolectric.buildActivity(LCSignatureActivity::class.java, editor.intent).setup().get()
        signature.findViewById<EditText>(R.id.et_signature).setText("Hello there")
        signature.findViewById<View>(R.id.header_tv_confirm).performClick()
        TestServer.waitFor { signature.isFinishing }
        shadowOf(page).receiveResult(editor.intent, shadowOf(signature).resultCode, shadowOf(signature).resultIntent)
        // The signature is already on the server before the page's own confirm, so the editor
        // saves it itself.
        assertEquals("Hello there", account.signature)

        page.findViewById<View>(R.id.tvInterest).performClick()
        val chooser = shadowOf(page).nextStartedActivityForResult
        val interests = Robolectric.buildActivity(LCMyInterestActivity::class.java, chooser.intent).setup().get()
        val grid = interests.findViewById<RecyclerView>(R.id.interest_list)
        TestServer.waitFor { (grid.adapter?.itemCount ?: 0) > 0 }
        // Measured with unspecified sizes and laid out at 1080 by 1920, so the grid's child views
        // exist to click. Child 1 is the "Movies" interest, stored as "2".
        grid.measure(0, 0)
        grid.layout(0, 0, 1080, 1920)
        grid.getChildAt(1).performClick()
        interests.findViewById<View>(R.id.tv_save).performClick()
        shadowOf(page).receiveResult(chooser.intent, shadowOf(interests).resultCode, shadowOf(interests).resultIntent)
        TestServer.waitFor { page.findViewById<TextView>(R.id.tvInterest).text.toString() == "Movies" }

        page.findViewById<View>(R.id.header_tv_confirm).performClick()
        TestServer.waitFor { page.isFinishing }
        // Confirming saves everything and finishes the page with result code 34, returning the new
        // nickname.
        assertEquals(34, shadowOf(page).resultCode)
        assertEquals("Annie", shadowOf(page).resultIntent.getStringExtra("nick_name"))
        assertEquals(listOf("Annie", "1995-05-20", 2, "170", "3", "2", "55 kg", 4, 3, "+15550100", "0", "ann.fb", "2"),
            listOf(account.nickname, account.birthday, account.country, account.height, account.income, account.marry,
                account.weight, account.education, account.job, account.phone, account.phoneShow, account.facebook,
                account.interest))

        // opened again, the page shows what the server keeps
        val again = fromHome(R.id.tv_profile, LCPersonalActivity::class.java)
        TestServer.waitFor { again.findViewById<TextView>(R.id.tv_info_living_place).text.toString() == "India" }
        assertEquals("170cm", again.findViewById<TextView>(R.id.tv_info_height).text.toString())
        assertEquals("55 kg", again.findViewById<TextView>(R.id.tv_details_weight).text.toString())
        assertEquals("Hello there", again.findViewById<TextView>(R.id.tv_signature).text.toString())
        TestServer.waitFor { again.findViewById<TextView>(R.id.tvInterest).text.toString() == "Movies" }
    }

    @Test
    fun aFieldLeftEmptyKeepsWhatTheServerHas() {
        val account = TestServer.started(TestServer.login("Ann"))
        val page = fromHome(R.id.tv_profile, LCPersonalActivity::class.java)
        TestServer.waitFor { page.findViewById<TextView>(R.id.tv_info_nick).text.toString() == "Ann" }
        page.findViewById<View>(R.id.rl_info_nick).performClick()
        // An empty nickname is typed and confirmed. Only the fields actually sent change on the
        // server.
        type("")
        page.findViewById<View>(R.id.header_tv_confirm).performClick()
        TestServer.waitFor { page.isFinishing }
        // no nickname, no phone (so no phone_show) and no interests: the server keeps its own
        assertEquals("Ann", account.nickname)
        assertEquals(null, account.phoneShow)
        assertEquals(null, account.interest)
    }

    @Test
    fun myVideosArePickedUploadedListedAndPlayed() {
        val account = TestServer.started(TestServer.login())
        // Every media file reports a 20,000 ms duration and no preparation delay, so video
        // handling in this test does not wait.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(20_000, 0) }
        // The controller is kept so the same page can be paused and resumed later.
        val controller = Robolectric.buildActivity(LCMineVideosActivity::class.java, fromHomeIntent(R.id.tv_mine_video)).setup()
        val videos = controller.get()
        // A new account has no videos, so the empty state shows first.
        TestServer.waitFor { videos.findViewById<View>(R.id.rl_no_video).visibility == View.VISIBLE }

        videos.findViewById<View>(R.id.iv_upload).performClick()
        val pick = shadowOf(videos).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picked = File.createTempFile("clip", ".mp4").apply { writeBytes("my clip".toByteArray()) }
        // The picked file comes back as an ACTION_PICK result. The page then starts the upload
        // screen, which finishes once the server holds the video.
        shadowOf(videos).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val upload = TestServer.nextScreen(videos)
        val uploader = Robolectric.buildActivity(LCVideoUploadActivity::class.java, upload).setup().get()
        TestServer.waitFor { uploader.isFinishing }
        assertEquals(1, account.videos.size)

        // The same page is paused and resumed, and its grid then lists the upload.
        controller.pause().resume()
        val grid = videos.findViewById<GridView>(R.id.gv_mine_video)
        TestServer.waitFor { grid.adapter?.count == 1 }
        grid.performItemClick(null, 0, 0)
        val player = Robolectric.buildActivity(LCVideoActivity::class.java, TestServer.nextScreen(videos)).setup().get()
        val video = shadowOf(player.findViewById<VideoView>(R.id.vv_video))
        assertEquals(account.videos[0]["url"], video.videoURIString)
        // Reading the player's URL returns the picked file's bytes, so the stored video is the
        // same clip.
        assertEquals("my clip", String(URL(video.videoURIString).readBytes()))
    }

    @Test
    fun visitorsAreListedWithTheirCountAndOpen() {
        val me = TestServer.started(TestServer.login("Ann").apply { headImage = "${TestServer.server.baseUrl()}/img/ann.png" })
        val bob = otherUser("Bob")
        // Bob opening Ann's details is what records him as her visitor.
        visit(bob, me.id)
        val visitors = fromHome(R.id.tv_my_visitor, LCAboutVisitorActivity::class.java)
        val grid = visitors.findViewById<PullToRefreshGridView>(R.id.grid_view_visitors).refreshableView
        TestServer.waitFor { grid.adapter?.count == 1 }
        assertEquals("1 people visited you", visitors.findViewById<TextView>(R.id.tv_visitor_num).text.toString())
        // the header shows her head image (the default head is a plain shape)
        TestServer.waitFor { visitors.findViewById<ImageView>(R.id.img_header).drawable is BitmapDrawable }

        grid.performItemClick(null, 0, 0)
        val details = Robolectric.buildActivity(LCUserDetailsActivity::class.java, TestServer.nextScreen(visitors)).setup().get()
        TestServer.waitFor { details.findViewById<TextView>(R.id.tv_nick).text.toString() == "Bob" }
        // Bob has no signature, so the details page shows an empty one.
        assertEquals("", details.findViewById<TextView>(R.id.tv_signature).text.toString())
        // the visit goes the other way now: Bob sees Ann
        assertEquals(listOf(me.id), TestServer.server.account(bob.getInt("uid")).visitors)
        // Chat opens the chat with Bob as its target
        details.findViewById<View>(R.id.tv_chat).performClick()
        val chat = TestServer.nextScreen(details)
        assertEquals(LCChatActivity::class.java.name, chat.component!!.className)
        val target = Gson().fromJson(chat.getStringExtra("jsonChatTarget"), ChatUser::class.java)
        // The chat target carries Bob's uid and no head image, since he has none.
        assertEquals(bob.getInt("uid") to null, target.mId to target.mHeadImageUrl)
    }

    @Test
    fun visitorsComeByPageAndPullingDownStartsAgain() {
        val me = TestServer.started(TestServer.login("Ann"))
        // With a page size of 2, the three visitors need two pages. The first page shows Dan, the
        // last to visit, first.
        TestServer.server.visitorPageSize = 2
        for (name in listOf("Bob", "Carl", "Dan")) visit(otherUser(name), me.id)
        val visitors = fromHome(R.id.tv_my_visitor, LCAboutVisitorActivity::class.java)
        val pull = visitors.findViewById<PullToRefreshGridView>(R.id.grid_view_visitors)
        val grid = pull.refreshableView
        TestServer.waitFor { grid.adapter?.count == 2 }
        assertEquals("Dan", (grid.adapter.getView(0, null, grid).findViewById<TextView>(R.id.tv_nick)).text.toString())

        // Dragging up loads the next page and adds the third visitor.
        drag(pull, -200f)
        TestServer.waitFor { grid.adapter.count == 3 }
        visit(otherUser("Eve"), me.id)
        // Dragging down starts again from the first page. The count becomes four with Eve's visit,
        // and the grid holds only two rows, with Eve first.
        drag(pull, 200f)
        TestServer.waitFor { visitors.findViewById<TextView>(R.id.tv_visitor_num).text.toString() == "4 people visited you" }
        assertEquals(2, grid.adapter.count)
        assertEquals("Eve", (grid.adapter.getView(0, null, grid).findViewById<TextView>(R.id.tv_nick)).text.toString())
    }

    @Test
    fun invitesAreListedDetailedAndTheirPosterShared() {
        val me = TestServer.started(TestServer.login("Ann"))
        otherUser("Bob", me.id)
        otherUser("Carl", me.id)
        val plan = fromHome(R.id.tv_earn_plan, LCEarnPlanActivity::class.java)
        TestServer.waitFor { plan.findViewById<TextView>(R.id.tv_sum).text.toString() == "200" }

        plan.findViewById<View>(R.id.header_tv_confirm).performClick()
        val details = Robolectric.buildActivity(LCExtendDetailActivity::class.java, TestServer.nextScreen(plan)).setup().get()
        val rows = details.findViewById<ListView>(R.id.lv_invite).adapter
        // Each row reads like "Bob (...)", so the text before " (" is the name. The names are
        // sorted because the row order is not checked.
        assertEquals(listOf("Bob", "Carl"), (0 until rows.count).map { (rows.getItem(it) as String).substringBefore(" (") }.sorted())

        plan.findViewById<View>(R.id.tv_extend).performClick()
        // The invite is shared as an image whose text ends with the invite link for Ann's uid.
        val share = shareSheet(plan)
        assertEquals("image/*", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/invite?uid=${me.id}"))
        // the poster is written before the share sheet opens
        val poster = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The poster URI in the stream extra already holds bytes when the share sheet opens.
        assertTrue(app.contentResolver.openInputStream(poster)!!.use { it.readBytes() }.isNotEmpty())
    }

    @Test
    fun withoutAPosterTheInviteIsSharedAsText() {
        TestServer.started(TestServer.login("Ann"))
        // The share image points at a path the server does not serve, so the invite goes out as
        // plain text.
        Session.Intance.share.image = "${TestServer.server.baseUrl()}/upload/none.png"
        val plan = fromHome(R.id.tv_earn_plan, LCEarnPlanActivity::class.java)
        plan.findViewById<View>(R.id.tv_extend).performClick()
        val share = shareSheet(plan)
        assertEquals("text/plain", share.type)
    }

    @Test
    fun earnPlanRechargePaysGoldOnlyForAPaidAnswer() {
        val account = TestServer.started(TestServer.login("Ann"))
        val plan = fromHome(R.id.tv_earn_plan, LCEarnPlanActivity::class.java)
        // Gold price index 1 paid with the first pay way is first answered unpaid, leaving zero
        // gold. Once the store answers paid, it credits 550 both in the app and on the server.
        rechargeGold(plan, 1)
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "The payment was not completed" }
        assertEquals(0, account.giftCount)
        StoreBilling.answerNextPaid()
        rechargeGold(plan, 1)
        TestServer.waitFor { AppUser.getInstance().user.giftCount == 550 }
        assertEquals(550, account.giftCount)
    }

    /** The earn plan's Recharge: the gold price at index price, paid with the first pay way. */
    private fun rechargeGold(plan: LCEarnPlanActivity, price: Int) {
        // The Recharge button adds the price fragment. Idling runs the transaction, so the
        // fragment can then be found by its tag.
        plan.findViewById<View>(R.id.tv_recharge).performClick()
        idle()
        val recharge = plan.supportFragmentManager.findFragmentByTag(RechargeGoldFragment::class.java.name)!!
            .requireView()
        val grid = recharge.findViewById<GridView>(R.id.gv_recharge_price)
        TestServer.waitFor { grid.adapter?.count == 4 }
        // The price is clicked by position without a drawn child view, which is enough for the
        // grid's item listener.
        grid.performItemClick(null, price, price.toLong())
        recharge.findViewById<View>(R.id.btn_recharge).performClick()
        idle()
        val ways = plan.supportFragmentManager.findFragmentByTag(RechargeGoldDialogFragment::class.java.name)!!
            .requireView().findViewById<RecyclerView>(R.id.rcv_pay_way)
        // The pay-way list is measured and laid out so its first child exists to click.
        ways.measure(0, 0)
        ways.layout(0, 0, 1080, 1920)
        ways.getChildAt(0).performClick()
    }

    /** Another user, signed up over the server's HTTP paths: its uid and session_id. */
    private fun otherUser(nickname: String, inviteUid: Int? = null): JSONObject {
        // The register call is signed with the current time in seconds. inviteUid is added only
        // when given, and that makes the new user one of that uid's invites.
        val time = System.currentTimeMillis() / 1000
        val msg = get("/app/user/register.php", "nickname=$nickname&birthday=1990-01-01&country=1&timestamp=$time" +
            "&signature=${ApplicationUtil.getRegisterSignature(time)}" + (inviteUid?.let { "&inviteUid=$it" } ?: ""))
            .getJSONObject("data").getJSONObject("msg")
        // Keeps only the new user's uid and session id, which visit uses to act as that user.
        return JSONObject().put("uid", msg.getInt("id")).put("session_id", msg.getString("session_id"))
    }

    /** The other user opens the details of user id. */
    private fun visit(other: JSONObject, id: Int) =
        get("/app/user/user_detail.php", "user_id=$id&uid=${other.getInt("uid")}&session_id=${other.getString("session_id")}")

    /**
     * A plain GET on the server's base URL with no session of its own. The response body is parsed
     * as JSON.
     */
    private fun get(path: String, query: String) = JSONObject(URL("${TestServer.server.baseUrl()}$path?$query").readText())

    /**
     * Builds a new MainActivity on every call and returns the intent that the tapped row started.
     */
    private fun fromHomeIntent(row: Int): Intent {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(row).performClick()
        return shadowOf(home).nextStartedActivity
    }

    private fun <T : Activity> fromHome(row: Int, screen: Class<T>): T = Robolectric.buildActivity(screen, fromHomeIntent(row)).setup().get()

    /** What the host's share sheet is asked to share. */
    private fun shareSheet(activity: Activity): Intent {
        var chooser: Intent? = null
        // The share may start later than the tap, so each poll pops the next started intent until
        // one appears.
        TestServer.waitFor { chooser = shadowOf(activity).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser wraps the real share intent in EXTRA_INTENT, and that inner intent is what
        // gets returned.
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** Types into the open input dialog and confirms. */
    private fun type(text: String) {
        // Always uses the latest shown dialog, so it has to be called right after the row tap that
        // opened the input.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_input).setText(text)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
    }

    /** A vertical drag over the view: down (positive) or up. */
    private fun drag(view: View, dy: Float) {
        // The touch starts near the top for a downward drag and lower down for an upward one. For
        // example, dy -200 goes down at 400 and up at 200. Only down and up events are sent, 10 ms
        // apart.
        val y = if (dy > 0) 10f else 400f
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50f, y + dy, 0))
    }

    /**
     * Runs every task posted to the main looper, such as pending fragment transactions, before the
     * next lookup.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
