/*
 * A base dialog that loads two server lists: the users this user follows and the asks for mounts
 * at the subclass's asksPath. Each list is requested on its own, and each callback swaps in the
 * parsed list and refreshes its view. Taps on a row pass the matching item to onFriend or onAsk.
 * onAsksLoaded runs only after the asks have parsed successfully.
 */
package com.evnolio.live.fragment

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.adatper.AskDriveListAdapter
import com.evnolio.live.bean.FollowUser
import com.evnolio.live.bean.MallSendList
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * The users this user follows, to pick one for a mount, and below them a list of asks for mounts (asksPath).
 */
abstract class DriveUsersDialog : BaseDialogFragment() {
    /**
     * Replaced wholesale when the follow list arrives; the click listener indexes this field, so
     * it always matches the adapter built from it.
     */
    protected var friends: List<FollowUser> = emptyList()
    protected var asks: List<MallSendList> = emptyList()
    protected abstract val titleRes: Int
    protected abstract val asksTitleRes: Int
    protected abstract val asksPath: String

    override val layoutId: Int
        get() = R.layout.dialog_drive_users

    override fun initView(savedInstanceState: Bundle?) {
        val view = requireView()
        view.findViewById<TextView>(R.id.tv_title).setText(titleRes)
        view.findViewById<TextView>(R.id.tv_asks_title).setText(asksTitleRes)
        val friendList = view.findViewById<ListView>(R.id.lv_friends)
        friendList.emptyView = view.findViewById(R.id.tv_no_friends)
        friendList.setOnItemClickListener { _, _, position, _ -> onFriend(friends[position]) }
        val askList = view.findViewById<ListView>(R.id.lv_asks)
        // The adapter starts on the empty list and is refilled through updateData once the
        // response arrives.
        val askAdapter = AskDriveListAdapter(context, asks)
        askList.adapter = askAdapter
        askList.setOnItemClickListener { _, _, position, _ -> onAsk(asks[position]) }
        AppAsyncHttpHelper.httpsGet("/app/user/follow_list.php", null) { ok, json ->
            friends = parse(ok, json, object : TypeToken<List<FollowUser>>() {}) ?: return@httpsGet
            friendList.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, friends.map { it.nickname })
        }
        AppAsyncHttpHelper.httpsGet(asksPath, null) { ok, json ->
            asks = parse(ok, json, object : TypeToken<List<MallSendList>>() {}) ?: return@httpsGet
            askAdapter.updateData(asks)
            onAsksLoaded()
        }
    }

    private fun <T> parse(ok: Boolean, json: JSONObject, type: TypeToken<List<T>>): List<T>? {
        // A response that arrives after the dialog is no longer added is dropped, so the view is
        // never touched after teardown.
        if (!CommonUtil.isResponseOk(context, ok, json) || !isAdded) return null
        // A response without data.msg parses as "[]", giving an empty list rather than null.
        return Gson().fromJson(json.optJSONObject("data")?.optJSONArray("msg")?.toString() ?: "[]", type.type)
    }

    protected abstract fun onFriend(user: FollowUser)

    protected open fun onAsk(ask: MallSendList) {}

    protected open fun onAsksLoaded() {}
}
