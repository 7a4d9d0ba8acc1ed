// PLACEHOLDER: the calls helper owns ChatManager; lead drops this at merge
package com.evnolio.live

/** Only the members the membership page calls. */
class ChatManager {
    fun setIsCharging(charging: Boolean) {}

    fun handleLastMissCall() {}
}
