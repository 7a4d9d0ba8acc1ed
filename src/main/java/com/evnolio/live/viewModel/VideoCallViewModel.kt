package com.evnolio.live.viewModel

import androidx.lifecycle.ViewModel
import com.evnolio.live.AppUser

/** The group video call's price a minute, how many the invitation reached, and the user's beauty setting. */
class VideoCallViewModel : ViewModel() {
    var price: String? = null
    var receiveNum: Int = 0

    /** Whether the picture goes through the beauty renderer: the beauty screen's setting, on until turned off. */
    val isMakeUp: Boolean =
        AppUser.getInstance().settings.getBoolean(AppUser.getInstance().user.id.toString() + "_IS_MAKE_UP", true)
}
