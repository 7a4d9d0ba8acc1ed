/*
 * Stand-in for Agora's io.agora.rtc.IRtcEngineEventHandler (see RtcEngine): the callbacks the app's handlers override,
 * each doing nothing unless overridden.
 */
package io.agora.rtc

abstract class IRtcEngineEventHandler {
    open fun onError(err: Int) {}
    open fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {}
    open fun onUserJoined(uid: Int, elapsed: Int) {}
    open fun onUserOffline(uid: Int, reason: Int) {}
    open fun onFirstLocalAudioFrame(elapsed: Int) {}
    open fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {}
    open fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {}
    open fun onUserMuteVideo(uid: Int, muted: Boolean) {}
}
