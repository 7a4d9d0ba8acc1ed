/*
 * Stand-in for Agora's io.agora.rtc.gl.EglBase (see io.agora.rtc.RtcEngine): only its Context, the handle of a
 * shared GL context that a video source hands to a renderer. No EGL context is made here.
 */
package io.agora.rtc.gl

abstract class EglBase {
    open class Context
}
