package com.evnolio.live

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.AVideo
import com.evnolio.live.bean.Call
import com.evnolio.live.bean.Session
import com.evnolio.live.config.PayConfig
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import server.LocalServer
import java.time.Duration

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

    /** A call's permissions allowed (camera, microphone, storage), and media played (playMedia). */
    fun allowCalls(): () -> Boolean {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return playMedia()
    }

    /**
     * Robolectric decodes no media: each file the app plays is taken as a clip of 3 s. Answers whether the app has
     * opened a sound or video since.
     */
    fun playMedia(): () -> Boolean {
        var opened = false
        ShadowMediaPlayer.setMediaInfoProvider {
            opened = true
            ShadowMediaPlayer.MediaInfo(3000, 0)
        }
        return { opened }
    }

    /** The call screen placing a call of the type (1 video, 2 voice) to the account, as the app's chat would start it. */
    fun <T : Activity> callScreen(screen: Class<T>, type: Int, to: LocalServer.Account): ActivityController<T> {
        val call = Call().also {
            it.type = type
            it.aVideo = AVideo().apply {
                id = "${to.id}"; name = to.nickname; sex = to.sex; videoPrice = to.videoPrice; audioPrice = to.audioPrice
            }
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), screen).putExtra("CALL", call)
        return Robolectric.buildActivity(screen, intent).setup()
    }

    /** What the start does before the home: it takes the session's user, share and settings. */
    fun started(account: LocalServer.Account): LocalServer.Account {
        val data = Peer.get(account, "/app/user/session.php", "").getJSONObject("data")
        AppUser.getInstance().parseUser(data.getJSONObject("login"))
        Session.Intance = Gson().fromJson(data.toString(), Session::class.java)
        PMLokApp.getInstance().userConfigManager.run { parseLocalConfig(RuntimeEnvironment.getApplication()); parseConfig(data) }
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

    /** As waitFor, with the app's clock running too (its timers and keep-alives), a tenth of a second a step. */
    fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** The text a view shows; for a group, the texts of its text children, a line each. */
    fun text(activity: Activity, id: Int): String = text(activity.window.decorView, id)

    fun text(root: View, id: Int): String = when (val v = root.findViewById<View>(id)) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).map { v.getChildAt(it) }.filterIsInstance<TextView>()
                .joinToString("\n") { it.text.toString() }
        else -> ""
    }

    /** Lets a call's clock (tv_time) run, a second at a time, until it shows the time. */
    fun tickUntil(activity: Activity, time: String) {
        repeat(120) {
            if (text(activity, R.id.tv_time) == time) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertEquals(time, text(activity, R.id.tv_time))
    }
}
