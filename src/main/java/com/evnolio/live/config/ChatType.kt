/*
 * Maps chat message kinds to integer codes; SEND_MOUNT carries the code 60.
 */
package com.evnolio.live.config

enum class ChatType(val value: Int) {
    SEND_MOUNT(60)
}
