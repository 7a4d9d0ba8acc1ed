package com.evnolio.live.viewModel

import com.evnolio.live.AppUser
import com.evnolio.live.activity.LCAudioChatViewViewModel

/** The voice call's model (VIP check, the caller's mount) with the user's beauty setting. */
class VideoChatViewViewModel : LCAudioChatViewViewModel() {
    /** Whether the picture goes through the beauty renderer: the beauty screen's setting, on until turned off. */
    val isMakeUp: Boolean =
        AppUser.getInstance().settings.getBoolean(AppUser.getInstance().user.id.toString() + "_IS_MAKE_UP", true)
}
