package com.evnolio.live

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.evnolio.live.config.PayConfig
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import server.LocalServer

/** The local server replacement on a free port, which the app's setting points at, and a logged-in account. */
object TestServer {
    val server: LocalServer = LocalServer(0).start().also { System.setProperty("evnolio.server", it.baseUrl()) }

    fun login(nickname: String = "tester", sex: Int = 1): LocalServer.Account {
        val account = server.createAccount(nickname, sex)
        AppUser.getInstance().user.id = account.id
        AppUser.getInstance().user.sex = sex
        PayConfig.setSESSION_ID(account.sessionId)
        return account
    }

    /** No saved user: the app starts as a new install would. */
    fun guest() {
        AppUser.getInstance().user.id = 0
        AppUser.getInstance().user.sessionId = null
        AppUser.getInstance().setLogin(false)
    }

    /** The next screen the activity opens (a system request such as the permission dialog is not one). */
    fun nextScreen(activity: Activity): Intent {
        var screen: Intent? = null
        waitFor {
            screen = shadowOf(activity).nextStartedActivity
            screen?.component != null
        }
        return screen!!
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive from other threads). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
