package com.evnolio.live.util

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.Call
import com.evnolio.live.support.SViEAndroidGLES20
import org.json.JSONObject

/**
 * The app's call signalling with its server: placing and answering a call, the keep-alive that charges the call and
 * tells when the other side hung up, the hang-up with its bill, and the call clock. One engine at a time.
 */
interface ITelnetEngine {
    /** Whether the media was acknowledged (roger) for this call. */
    val isRoger: Boolean

    /** Seconds between the screenshots of a video call the server asks for; 0: none. */
    val screenshotInterval: Int

    fun call()
    fun answer(callId: Int)
    fun startTimer()
    fun resetTimer()
    fun launchAlive()
    fun answerAlive()
    fun roger()
    fun uiHangup()

    /** A recorded video plays in place of a call: no call on the server, only the call clock runs. */
    fun fakeAlive()

    /** The media connected: the wait for it (answered but not connected) ends. */
    fun removeTimeoutMessage()

    object ITelnetEngineBuilder {
        private var engine: TelnetEngine? = null

        @JvmStatic
        fun create(activity: Activity, call: Call?, callback: ITelnetEventCallback): ITelnetEngine {
            destroy()
            return TelnetEngine(call, callback).also { engine = it }
        }

        @JvmStatic
        fun destroy() {
            engine?.stop()
            engine = null
        }

        /** A view for the RTC engine to render a user's video on. */
        @JvmStatic
        fun CreateRendererView(context: Context): SurfaceView = SViEAndroidGLES20(context)
    }
}

private class TelnetEngine(private val call: Call?, private val callback: ITelnetEventCallback) : ITelnetEngine {
    private val handler = Handler(Looper.getMainLooper())
    private var stopped = false
    private var count = 0
    private var timing = false
    private var aliveFailures = 0
    override var isRoger = false
        private set
    override var screenshotInterval = 0
        private set

    private val tick = object : Runnable {
        override fun run() {
            count++
            callback.onTimeCount(count)
            handler.postDelayed(this, 1000)
        }
    }
    private val alive = Runnable { sendAlive() }
    private val timeout = Runnable { callback.onTimeout() }

    override fun call() {
        request("/app/paycall/call.php", "user_id" to call!!.aVideo.id, "type" to "${call.type}") {
            screenshotInterval = it.optInt("screenshot_interval")
            callback.onCall(1, it)
        }
    }

    override fun answer(callId: Int) {
        request("/app/paycall/answer.php", "call_id" to "$callId") {
            screenshotInterval = it.optInt("screenshot_interval")
            handler.postDelayed(timeout, CONNECT_TIMEOUT)
            callback.onAnswer(1, it)
        }
    }

    override fun fakeAlive() = startTimer()

    override fun removeTimeoutMessage() = handler.removeCallbacks(timeout)

    override fun startTimer() {
        if (timing) return
        timing = true
        callback.onStart()
        handler.postDelayed(tick, 1000)
    }

    override fun resetTimer() {
        count = 0
    }

    override fun launchAlive() = startAlive()

    override fun answerAlive() = startAlive()

    override fun roger() {
        isRoger = true
        removeTimeoutMessage()
        AppAsyncHttpHelper.httpsGet("/app/paycall/roger.php", params("call_id" to "${call!!.callId}"), null)
    }

    override fun uiHangup() {
        stopLoops()
        if (call == null || call.callId <= 0) return
        AppAsyncHttpHelper.httpsGet("/app/paycall/hangup.php", params("call_id" to "${call.callId}")) { ok, json ->
            if (stopped) return@httpsGet
            if (!ok) callback.onError(100, PMLokApp.getInstance().getString(R.string.network_err))
            else callback.onHangup(json.optJSONObject("data")?.optJSONObject("msg"), json.optString("desc"))
        }
    }

    fun stop() {
        stopped = true
        stopLoops()
    }

    private fun stopLoops() {
        handler.removeCallbacks(tick)
        handler.removeCallbacks(alive)
        removeTimeoutMessage()
        timing = false
    }

    private fun startAlive() {
        handler.removeCallbacks(alive)
        handler.postDelayed(alive, ALIVE_INTERVAL)
    }

    /** One keep-alive: the other side's balance, or the bill once the call has ended; failures are reported. */
    private fun sendAlive() {
        AppAsyncHttpHelper.httpsGet("/app/paycall/alive.php", params("call_id" to "${call!!.callId}")) { ok, json ->
            if (stopped) return@httpsGet
            val msg = json.optJSONObject("data")?.optJSONObject("msg")
            if (!ok || msg == null) {
                aliveFailures++
                if (aliveFailures == 1) callback.onPollingTimeout()
                if (aliveFailures >= MAX_ALIVE_FAILURES) callback.onTimeout() else startAlive()
                return@httpsGet
            }
            if (aliveFailures > 0) callback.onPollingResume()
            aliveFailures = 0
            callback.onGold(msg.optString("gold"))
            if (msg.optInt("state") == 0) {
                stopLoops()
                callback.onHangup(msg.optJSONObject("bill"), json.optString("desc"))
            } else {
                startAlive()
            }
        }
    }

    /** A signalling request whose accepted reply (result 1) goes to onOk, and whose refusal to onError. */
    private fun request(path: String, vararg values: Pair<String, String>, onOk: (JSONObject) -> Unit) {
        AppAsyncHttpHelper.httpsGet(path, params(*values)) { ok, json ->
            if (stopped) return@httpsGet
            val data = json.optJSONObject("data")
            if (ok && json.optInt("code") == 200 && data?.optInt("result") == 1) {
                onOk(data.optJSONObject("msg") ?: JSONObject())
            } else {
                callback.onError(data?.optInt("error", 103) ?: 103,
                        json.optString("desc", PMLokApp.getInstance().getString(R.string.network_err)))
            }
        }
    }

    private fun params(vararg values: Pair<String, String>) = AsyncHttpHelper.RequestParams().apply {
        for ((k, v) in values) put(k, v)
    }

    companion object {
        const val ALIVE_INTERVAL = 5000L
        const val MAX_ALIVE_FAILURES = 6
        /** How long an answered call may wait for its media. */
        const val CONNECT_TIMEOUT = 30_000L
    }
}
