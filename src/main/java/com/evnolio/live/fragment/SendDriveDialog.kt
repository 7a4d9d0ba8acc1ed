package com.evnolio.live.fragment

import android.view.View
import com.evnolio.live.R
import com.evnolio.live.bean.FollowUser
import com.evnolio.live.bean.MallSendList

/**
 * Picks the user to send the chosen mount to, or an ask for a mount made of this user. Opening the asks reads
 * them, so the caller hears that the unread count changed.
 */
class SendDriveDialog : DriveUsersDialog() {
    private var hasUnread = false
    private var onSend: ((FollowUser?, MallSendList?) -> Unit)? = null
    private var onUnreadChanged: (() -> Unit)? = null
    override val titleRes = R.string.send_drive_dialog_title
    override val asksTitleRes = R.string.asks_for_me
    override val asksPath = "/app/mall/send_list.php"

    override fun onFriend(user: FollowUser) = pick(user, null)

    override fun onAsk(ask: MallSendList) = pick(null, ask)

    private fun pick(user: FollowUser?, ask: MallSendList?) {
        dismiss()
        onSend?.invoke(user, ask)
    }

    override fun onAsksLoaded() {
        requireView().findViewById<View>(R.id.tv_new_asks).visibility = if (hasUnread) View.VISIBLE else View.GONE
        if (hasUnread) onUnreadChanged?.invoke()
    }

    companion object {
        fun newInstance(hasUnread: Boolean, onSend: (FollowUser?, MallSendList?) -> Unit, onUnreadChanged: () -> Unit) =
            SendDriveDialog().apply {
                this.hasUnread = hasUnread
                this.onSend = onSend
                this.onUnreadChanged = onUnreadChanged
            }
    }
}
