/*
 * Stand-in for Agora's custom video input and output (io.agora.rtc.mediaio, see io.agora.rtc.RtcEngine): a video
 * source the app pushes its own camera frames into, the consumer that takes them, and a texture view the engine
 * renders a remote user's video on. No video flows: the consumer counts the frames it is given, and the view shows
 * nothing, so a capture of it is a blank frame of its size.
 */
package io.agora.rtc.mediaio

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.TextureView
import io.agora.rtc.gl.EglBase
import java.lang.ref.WeakReference

class MediaIO {
    enum class PixelFormat(private val value: Int) {
        I420(1), NV21(3);

        fun intValue() = value
    }

    enum class BufferType(private val value: Int) {
        BYTE_ARRAY(1);

        fun intValue() = value
    }
}

interface IVideoFrameConsumer {
    fun consumeByteArrayFrame(data: ByteArray?, format: Int, width: Int, height: Int, rotation: Int, timestamp: Long)
}

/** What the engine calls on a custom video source: opened with the consumer to push frames to, started, stopped, closed. */
interface IVideoSource {
    fun onInitialize(consumer: IVideoFrameConsumer): Boolean
    fun onStart(): Boolean
    fun onStop()
    fun onDispose()
    fun getBufferType(): Int
}

abstract class TextureSource(context: EglBase.Context?, width: Int, height: Int) : IVideoSource {
    protected var mConsumer: WeakReference<IVideoFrameConsumer> = WeakReference(null)
    protected var mPixelFormat = MediaIO.PixelFormat.I420.intValue()
    val eglContext: EglBase.Context = context ?: EglBase.Context()

    override fun onInitialize(consumer: IVideoFrameConsumer): Boolean {
        mConsumer = WeakReference(consumer)
        return onCapturerOpened()
    }

    override fun onStart() = onCapturerStarted()

    override fun onStop() = onCapturerStopped()

    override fun onDispose() {
        onCapturerClosed()
        mConsumer = WeakReference(null)
    }

    protected abstract fun onCapturerOpened(): Boolean
    protected abstract fun onCapturerStarted(): Boolean
    protected abstract fun onCapturerStopped()
    protected abstract fun onCapturerClosed()
}

/** The view a remote user's video is rendered on; it is given the source's GL context and the frames' layout. */
class AgoraTextureView(context: Context, attrs: AttributeSet? = null) : TextureView(context, attrs) {
    fun init(sharedContext: EglBase.Context?) {}

    fun setBufferType(type: MediaIO.BufferType) {}

    fun setPixelFormat(format: MediaIO.PixelFormat) {}

    override fun getBitmap(): Bitmap? =
        if (width > 0 && height > 0) Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) else null
}
