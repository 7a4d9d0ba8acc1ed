/*
 * Stand-in for Agora's RTC engine (io.agora.rtc.RtcEngine): the served engine is native and cannot load on the JVM,
 * so no audio or video flows. It keeps the settings the app makes, and the channels it joins are kept by the local
 * server replacement (/rtc/channel.php at the "evnolio.server" setting), which plays the media cloud: on joining it
 * reports the join, the first local audio frame, and each other member's join and first audio (and, with video
 * enabled, video) frame; a member that leaves is reported offline. Callbacks arrive on the main thread. A custom
 * video source set on it is opened and started at once, and closed when the engine goes; its frames go nowhere.
 */
package io.agora.rtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.agora.rtc.mediaio.AgoraTextureView
import io.agora.rtc.mediaio.IVideoFrameConsumer
import io.agora.rtc.mediaio.IVideoSource
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class RtcEngine private constructor(private val handler: IRtcEngineEventHandler?) {
    private val main = Handler(Looper.getMainLooper())
    private var audioEnabled = true
    private var videoEnabled = false
    private var localAudioMuted = false
    private var remoteVideoMuted = false
    private var previewing = false
    private var videoSource: IVideoSource? = null
    private var playbackVolume = 100
    private var speakerphone = false
    @Volatile
    private var joined: Pair<String, Int>? = null

    fun enableAudio(): Int {
        audioEnabled = true
        return 0
    }

    fun disableVideo(): Int {
        videoEnabled = false
        return 0
    }

    fun enableVideo(): Int {
        videoEnabled = true
        return 0
    }

    fun setVideoEncoderConfiguration(config: VideoEncoderConfiguration): Int = 0

    fun setupLocalVideo(canvas: VideoCanvas): Int = 0

    fun setupRemoteVideo(canvas: VideoCanvas): Int = 0

    fun setRemoteVideoRenderer(uid: Int, render: AgoraTextureView?): Int = 0

    fun startPreview(): Int {
        previewing = true
        return 0
    }

    fun stopPreview(): Int {
        previewing = false
        return 0
    }

    fun switchCamera(): Int = 0

    fun muteAllRemoteVideoStreams(muted: Boolean): Int {
        remoteVideoMuted = muted
        return 0
    }

    fun setVideoSource(source: IVideoSource?): Int {
        closeVideoSource()
        videoSource = source
        source?.onInitialize(DROPPED_FRAMES)
        source?.onStart()
        return 0
    }

    private fun closeVideoSource() {
        videoSource?.onStop()
        videoSource?.onDispose()
        videoSource = null
    }

    fun setLogFilter(filter: Int): Int = 0

    fun setLogFile(path: String?): Int = 0

    fun muteLocalAudioStream(muted: Boolean): Int {
        localAudioMuted = muted
        return 0
    }

    fun adjustPlaybackSignalVolume(volume: Int): Int {
        playbackVolume = volume
        return 0
    }

    fun setEnableSpeakerphone(enabled: Boolean): Int {
        speakerphone = enabled
        return 0
    }

    fun joinChannel(token: String?, channelName: String, optionalInfo: String?, optionalUid: Int): Int {
        if (joined != null) return -17
        val me = channelName to optionalUid
        joined = me
        Thread({ follow(me) }, "rtc-stand-in").apply { isDaemon = true }.start()
        return 0
    }

    fun leaveChannel(): Int {
        val me = joined ?: return 0
        joined = null
        Thread { channel(me, "leave") }.apply { isDaemon = true }.start()
        return 0
    }

    /** Joins, then watches the channel's members until this engine leaves it. */
    private fun follow(me: Pair<String, Int>) {
        var known = setOf<Int>()
        var first = true
        while (joined === me) {
            val members = channel(me, if (first) "join" else "members")
            if (members != null) {
                val others = members - me.second
                val came = others - known
                val left = known - others
                val isFirst = first
                known = others
                first = false
                main.post {
                    if (joined !== me || handler == null) return@post
                    if (isFirst) {
                        handler.onJoinChannelSuccess(me.first, me.second, 0)
                        if (audioEnabled) handler.onFirstLocalAudioFrame(0)
                    }
                    for (uid in came) {
                        handler.onUserJoined(uid, 0)
                        if (audioEnabled) handler.onFirstRemoteAudioFrame(uid, 0)
                        if (videoEnabled) handler.onFirstRemoteVideoDecoded(uid, 640, 360, 0)
                    }
                    for (uid in left) handler.onUserOffline(uid, 0)
                }
            }
            Thread.sleep(300)
        }
    }

    /** The channel's members after the action, or null when the server cannot be reached. */
    private fun channel(me: Pair<String, Int>, action: String): Set<Int>? = try {
        val base = System.getProperty("evnolio.server", "http://127.0.0.1:8090").split(",")[0].trim()
        val conn = URL("$base/rtc/channel.php?action=$action&channel=${URLEncoder.encode(me.first, "UTF-8")}&uid=${me.second}")
                .openConnection() as HttpURLConnection
        val list = JSONObject(conn.inputStream.bufferedReader().readText()).getJSONObject("data").getJSONArray("members")
        conn.disconnect()
        (0 until list.length()).map { list.getInt(it) }.toSet()
    } catch (e: Exception) {
        null
    }

    companion object {
        private var engine: RtcEngine? = null
        private val DROPPED_FRAMES = object : IVideoFrameConsumer {
            override fun consumeByteArrayFrame(data: ByteArray?, format: Int, width: Int, height: Int, rotation: Int,
                                               timestamp: Long) {}
        }

        @JvmStatic
        @Synchronized
        fun create(context: Context?, appId: String?, handler: IRtcEngineEventHandler?): RtcEngine {
            destroy()
            return RtcEngine(handler).also { engine = it }
        }

        @JvmStatic
        @Synchronized
        fun destroy() {
            engine?.closeVideoSource()
            engine?.leaveChannel()
            engine = null
        }
    }
}
