/*
 * Drives the splash screen through three start-up paths and checks which screen it opens next.
 * Each test first sets the shared state the splash reads: the saved user through TestServer.guest
 * or login, the privacy flag in PreferenceHelper, and the granted permissions. The last test also
 * sets the server URLs in system properties. The splash is then built with Robolectric, and
 * TestServer.nextScreen waits until it starts an activity with a component.
 */
package com.evnolio.live

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import com.evnolio.live.activity.LCNavActivity
import com.evnolio.live.activity.LCSplashActivity
import com.evnolio.live.activity.MainActivity
import com.evnolio.live.fragment.PrivacyPolicyFragment
import com.evnolio.live.util.PreferenceHelper
import com.evnolio.live.util.ServerUrlManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Compared as a list with the recorded request, so the order here must match the order in
     * which the splash asks.
     */
    private val permissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    @Test
    fun firstRunAcceptsThePrivacyPolicyAsksPermissionsAndOpensTheLoginScreen() {
        TestServer.guest()
        val splash = Robolectric.buildActivity(LCSplashActivity::class.java).setup().get()
        // The policy fragment is shown only after the splash's start-up work, so the test waits
        // for it rather than looking it up at once.
        TestServer.waitFor { splash.supportFragmentManager.findFragmentByTag(PrivacyPolicyFragment::class.java.name) != null }
        val privacy = splash.supportFragmentManager.findFragmentByTag(PrivacyPolicyFragment::class.java.name) as PrivacyPolicyFragment
        privacy.requireView().findViewById<View>(R.id.tv_agree).performClick()
        TestServer.waitFor { shadowOf(splash).lastRequestedPermission != null }

        // the user allows what the system asks for
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        // Robolectric shows no system dialog and sends no answer, so the test grants the
        // permissions and calls the result method itself, with the request's own code and one
        // granted result per permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        @Suppress("DEPRECATION")
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })

        assertEquals(LCNavActivity::class.java.name, TestServer.nextScreen(splash).component!!.className)
        // Agreeing is remembered, so a later start skips the policy.
        assertTrue(PreferenceHelper.getInstance().getHasShowPrivacy())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aLoggedInSessionOpensTheHome() {
        val account = TestServer.login()
        // With the policy already accepted and the permissions granted, the splash has nothing to
        // ask and goes straight on with the session.
        PreferenceHelper.getInstance().setHasShowPrivacy(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val splash = Robolectric.buildActivity(LCSplashActivity::class.java).setup().get()

        assertEquals(MainActivity::class.java.name, TestServer.nextScreen(splash).component!!.className)
        assertTrue(AppUser.getInstance().isLogin)
        assertEquals(account.nickname, AppUser.getInstance().user.nickName)
    }

    @Test
    fun aFailingSessionIsRetriedTwiceThenTheServerListGivesAnotherServer() {
        TestServer.guest()
        PreferenceHelper.getInstance().setHasShowPrivacy(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val live = TestServer.server.baseUrl()
        // a base URL under which the server knows no path: every request fails
        System.setProperty("evnolio.server", "$live/down")
        // A server list on the live server, from which the app can fetch a working base URL once
        // its retries run out.
        System.setProperty("evnolio.server.list", "$live/app/misc/server_list.php")
        try {
            val splash = Robolectric.buildActivity(LCSplashActivity::class.java).setup().get()

            assertEquals(LCNavActivity::class.java.name, TestServer.nextScreen(splash).component!!.className)
            // Two retries were counted before the switch, and the base URL is now the live server
            // taken from the list.
            assertEquals(2, ServerUrlManager.getInstance().getConnectTime())
            assertEquals(live, ServerUrlManager.getInstance().getBaseUrl())
        } finally {
            // Restores the properties whatever the outcome, since they are global to the JVM and
            // the other tests expect the live server.
            System.setProperty("evnolio.server", live)
            System.clearProperty("evnolio.server.list")
        }
    }
}
