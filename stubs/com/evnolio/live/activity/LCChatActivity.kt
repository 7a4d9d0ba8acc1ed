// PLACEHOLDER: the chat (issue 12) brings in the real LCChatActivity (src/main/java); drop this then. Never started.
package com.evnolio.live.activity

class LCChatActivity : BaseActivity() {
    fun isCurrTarget(targetId: Int): Boolean = false

    fun insertAudioMsg(message: String?, isMine: Boolean, type: Int) {}
}
