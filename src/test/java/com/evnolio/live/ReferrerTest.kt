/*
 * Checks how the splash screen reads the install referrer and what it derives from it. The first
 * test registers a fake app store package with a referrer service in Robolectric's package
 * manager, binds that service to a stub that returns a fixed referrer bundle, launches the splash
 * screen and waits until the local server receives a new install report. The second test skips
 * binding and gives InstallReferrerListener a client that hands back the bundle directly, to pin
 * down how channel and inviter are cut out of the referrer text. Both read their results from the
 * ChannelUtil singleton.
 */
package com.evnolio.live

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.evnolio.live.activity.InstallReferrerListener
import com.evnolio.live.activity.LCSplashActivity
import com.evnolio.live.util.ChannelUtil
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReferrerTest {

    /**
     * Builds the referrer bundle under the keys ReferrerDetails reads; only the referrer string
     * changes between calls, while the click and install-begin times are fixed values in seconds.
     */
    private fun referrer(url: String) = Bundle().apply {
        putString("install_referrer", url)
        putLong("referrer_click_timestamp_seconds", 1_700_000_000)
        putLong("install_begin_timestamp_seconds", 1_700_000_060)
        putBoolean("google_play_instant", false)
    }

    @Test
    fun theStoresReferrerIsReportedAndGivesChannelAndInviter() {
        // the app store and its referrer service, as the device would have them
        val app = RuntimeEnvironment.getApplication()
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = store.packageName
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = store.packageName }
        })
        // Registers the service and, on the next line, the bind action it answers, so that a
        // lookup for that action in the store package finds a service to bind.
        shadowOf(app.packageManager).addServiceIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForService(store,
            IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        val url = "utm_source%3Dinvite%26channel%3Dab12cd3%26inviteUid%3D1042"
        shadowOf(app).setComponentNameAndServiceForBindService(store, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = referrer(url)
        })
        // Counts the reports already received, since the server is shared by all tests; waiting
        // for the count to grow picks out the one this launch sends.
        val reported = TestServer.server.installs.size

        Robolectric.buildActivity(LCSplashActivity::class.java).setup()

        TestServer.waitFor { TestServer.server.installs.size > reported }
        val install = TestServer.server.installs.last()
        assertEquals(url, install["referrer_url"])
        // The click time is reported as the bundle's seconds value, turned into a string.
        assertEquals("1700000000", install["referrer_click_time"])
        assertEquals("0", install["instant_experience_launched"])
        // The referrer is percent-encoded, so these two values can only come out if the app
        // decodes it before looking for channel and inviteUid.
        assertEquals("ab12cd3", ChannelUtil.getInstance().channel)
        assertEquals("1042", ChannelUtil.getInstance().inviteUid)
    }

    @Test
    fun channelIsSevenCharactersAndTheInviterRunsToTheEnd() {
        fun parse(url: String) {
            // ChannelUtil is a singleton, so values left by an earlier parse or test could
            // otherwise satisfy the assertions.
            ChannelUtil.getInstance().channel = null
            ChannelUtil.getInstance().inviteUid = null
            val client = object : InstallReferrerClient() {
                override fun isReady() = true
                override fun startConnection(listener: InstallReferrerStateListener) {}
                override fun endConnection() {}
                override fun getInstallReferrer() = ReferrerDetails(referrer(url))
            }
            // Calls the setup callback directly with OK, so the listener reads the details from
            // this client at once, without any connection.
            InstallReferrerListener(client).onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK)
        }

        parse("channel=ab12cd3xyz&inviteUid=77&lang=en")
        assertEquals("ab12cd3", ChannelUtil.getInstance().channel)
        // Traced: the channel is the 7 characters after "channel=", which drops "xyz", while the
        // inviter is everything after "inviteUid=", including "&lang=en".
        assertEquals("77&lang=en", ChannelUtil.getInstance().inviteUid)

        // fewer than 7 characters after "channel=": nothing more is read
        parse("inviteUid=77&channel=ab1")
        // Both stay null even though inviteUid comes first in the string, so a short channel stops
        // the inviter from being read as well.
        assertNull(ChannelUtil.getInstance().channel)
        assertNull(ChannelUtil.getInstance().inviteUid)
    }
}
