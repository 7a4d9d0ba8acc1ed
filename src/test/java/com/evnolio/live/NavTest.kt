/*
 * Robolectric tests of LCNavActivity, the login screen. They cover guest sign-up, a refused
 * session, the agreement checkbox and protocol link, Facebook and Google results, and the screen
 * the server's answer routes to. Each test builds a fresh screen with the statement checkbox set,
 * taps a login row, and reads the intent that was started. Results are checked through AppUser and
 * the server's account. The third-party results are delivered with receiveResult, just as the
 * platform would return them to the screen.
 */
package com.evnolio.live

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.evnolio.live.activity.LCBindPhoneActivity
import com.evnolio.live.activity.LCFemaleVerifyActivity
import com.evnolio.live.activity.LCImprovingDataActivity
import com.evnolio.live.activity.LCNavActivity
import com.evnolio.live.activity.LCProtocolActivity
import com.evnolio.live.activity.LCSelectLabelActivity
import com.evnolio.live.activity.MainActivity
import com.evnolio.live.util.ChannelUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.LocalServer

@RunWith(RobolectricTestRunner::class)
class NavTest {

    /**
     * The checkbox is set directly, without a click. Tests pass agreed = false to see the refusal.
     */
    private fun loginScreen(agreed: Boolean = true): LCNavActivity {
        val nav = Robolectric.buildActivity(LCNavActivity::class.java).setup().get()
        nav.findViewById<CheckBox>(R.id.cb_statement).isChecked = agreed
        return nav
    }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun aGuestSignsUpAndReachesTheHome() {
        TestServer.guest()
        // The invite uid is set before sign-up, and the new server account then carries "1000" as
        // its inviter.
        ChannelUtil.getInstance().inviteUid = "1000"
        val nav = loginScreen()
        click(nav, R.id.ll_fast_login)

        assertEquals(MainActivity::class.java.name, TestServer.nextScreen(nav).component!!.className)
        // The account is looked up by the id the app now holds, so these checks read what the
        // sign-up created on the server.
        val account = TestServer.server.account(AppUser.getInstance().user.id)
        assertEquals(8, account.nickname.length)
        assertEquals(1, account.country)
        assertEquals("1000", account.inviteUid)
        // The app keeps the same session id the server issued, and reports itself logged in.
        assertEquals(account.sessionId, AppUser.getInstance().user.sessionId)
        assertTrue(AppUser.getInstance().isLogin)
    }

    @Test
    fun aSessionRefusedAfterTheGuestSignUpClosesTheLoading() {
        TestServer.guest()
        @Suppress("UNCHECKED_CAST")
        val routes = LocalServer::class.java.getDeclaredField("routes").apply { isAccessible = true }
            .get(TestServer.server) as MutableMap<String, Any>
        val session = routes.remove("/app/user/session.php")!!
        try {
            val nav = loginScreen()
            click(nav, R.id.ll_fast_login)
            // The refused session shows the network error toast, and the loading dialog is closed
            // rather than left showing.
            TestServer.waitFor { ShadowToast.getTextOfLatestToast() == nav.getString(R.string.network_err) }
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            // Put back in finally so the server has the session route again whether or not the
            // assertions passed.
            routes["/app/user/session.php"] = session
        }
    }

    @Test
    fun theStatementMustBeAgreedToAndTheProtocolLinkShowsTheAgreement() {
        TestServer.guest()
        val nav = loginScreen(agreed = false)
        // All three login buttons refuse while the box is unchecked. Each shows a toast, so three
        // toasts appear and no activity starts.
        for (button in listOf(R.id.ll_fast_login, R.id.ll_facebook, R.id.ll_google)) click(nav, button)
        // Idling runs the main-looper work that is still pending before the toasts are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, ShadowToast.shownToastCount())
        assertEquals("Please agree to the user agreement first", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(nav).nextStartedActivity)

        click(nav, R.id.tv_protocol)
        // The protocol link is followed by building LCProtocolActivity from the intent it started.
        // Its header reads "User Agreement".
        val protocol = Robolectric.buildActivity(LCProtocolActivity::class.java, shadowOf(nav).nextStartedActivity).setup().get()
        assertEquals("User Agreement", protocol.findViewById<TextView>(R.id.header_tv_title).text.toString())
    }

    @Test
    fun facebookAndGoogleAnswersRouteAsTheLoginScreenSays() {
        TestServer.guest()
        // Facebook knows the user, this app not yet: complete a profile for that Facebook id
        val nav = loginScreen()
        click(nav, R.id.ll_facebook)
        // The Facebook login is read as a start-for-result, so its result can be returned to the
        // same request.
        val facebook = shadowOf(nav).nextStartedActivityForResult
        // The result carries a Facebook user id the server does not know. The screen therefore
        // routes to profile completion, passing the id and name as extras along with loginType 4
        // and the third-party flag.
        shadowOf(nav).receiveResult(facebook.intent, Activity.RESULT_OK, Intent().putExtra("user_id", "fb-1")
            .putExtra("access_token", "token-1").putExtra("name", "Fay").putExtra("picture", "http://pic/fay.png"))
        val profile = TestServer.nextScreen(nav)
        assertEquals(LCImprovingDataActivity::class.java.name, profile.component!!.className)
        assertEquals("fb-1", profile.getStringExtra("openId"))
        assertEquals("Fay", profile.getStringExtra("nickname"))
        assertEquals(4, profile.getIntExtra("loginType", 0))
        assertTrue(profile.getBooleanExtra("isThirdPart", false))

        // a Google account that has an account here goes home as that user
        val known = TestServer.server.createAccount("gina", 1).apply { loginType = 5; openId = "g-1" }
        val nav2 = loginScreen()
        click(nav2, R.id.ll_google)
        val google = shadowOf(nav2).nextStartedActivityForResult
        // The Google sign-in is started for a result with request code 100.
        assertEquals(100, google.requestCode)
        // Robolectric records a start-for-result in its plain started queue too, so the same start
        // can be checked for the sign-in activity's class name.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
            shadowOf(nav2).nextStartedActivity.component!!.className)
        // A signed-in account is built from JSON carrying the id g-1 and returned under the
        // googleSignInAccount extra.
        val account = GoogleSignInAccount.zaa(
            """{"id":"g-1","displayName":"Gina","expirationTime":"4102444800","obfuscatedIdentifier":"g","grantedScopes":[]}""")
        shadowOf(nav2).receiveResult(google.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        assertEquals(MainActivity::class.java.name, TestServer.nextScreen(nav2).component!!.className)
        // The app then holds the matched account's id and session id, and not a new one.
        assertEquals(known.id, AppUser.getInstance().user.id)
        assertEquals(known.sessionId, AppUser.getInstance().user.sessionId)
    }

    @Test
    fun loginResultCodesOpenTheirScreens() {
        val server = TestServer.server
        val account = TestServer.login(sex = 2)
        fun guestLoginOpens(): Intent {
            val nav = loginScreen()
            click(nav, R.id.ll_fast_login)
            return TestServer.nextScreen(nav)
        }
        try {
            // Unverified, with phone and labels not required, the login goes to female
            // verification.
            assertEquals(LCFemaleVerifyActivity::class.java.name, guestLoginOpens().component!!.className)
            account.verified = true
            server.requirePhone = true
            // Once verified, a phone requirement leads to phone binding with is_register set. A
            // label requirement leads to label selection, and with neither the login goes home.
            val bind = guestLoginOpens()
            assertEquals(LCBindPhoneActivity::class.java.name, bind.component!!.className)
            assertTrue(bind.getBooleanExtra("is_register", false))
            server.requirePhone = false
            server.requireLabels = true
            assertEquals(LCSelectLabelActivity::class.java.name, guestLoginOpens().component!!.className)
            server.requireLabels = false
            assertEquals(MainActivity::class.java.name, guestLoginOpens().component!!.className)
        } finally {
            server.requirePhone = false
            server.requireLabels = false
        }
    }
}
