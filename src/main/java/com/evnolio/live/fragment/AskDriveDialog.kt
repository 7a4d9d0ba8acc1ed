package com.evnolio.live.fragment

import com.evnolio.live.R
import com.evnolio.live.bean.FollowUser

/** Picks the user to ask for the chosen mount; below, the asks this user has made. */
class AskDriveDialog : DriveUsersDialog() {
    private var onPick: ((FollowUser?) -> Unit)? = null
    override val titleRes = R.string.ask_drive_title
    override val asksTitleRes = R.string.my_asks
    override val asksPath = "/app/mall/ask_list.php"

    override fun onFriend(user: FollowUser) {
        onPick?.invoke(user)
    }

    companion object {
        fun newInstance(onPick: (FollowUser?) -> Unit) = AskDriveDialog().apply { this.onPick = onPick }
    }
}
