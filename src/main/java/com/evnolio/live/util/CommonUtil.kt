package com.evnolio.live.util

import android.content.Context
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.bean.PayWayBean
import org.json.JSONObject
import java.util.Calendar

object CommonUtil {
    /** True for a delivered reply with code 200; otherwise its desc (or the network error) is shown. */
    fun isResponseOk(ctx: Context?, httpSuccess: Boolean, json: JSONObject?): Boolean {
        if (httpSuccess && json != null && json.optInt("code") == 200) return true
        if (ctx != null) ApplicationUtil.showToast(ctx, json?.optString("desc", null) ?: ctx.getString(R.string.network_err))
        return false
    }

    /** The pay ways without the app store's (pay_type 4). */
    fun excludeGooglePay(list: List<PayWayBean?>?): ArrayList<PayWayBean>? =
        list?.filterNotNull()?.filterTo(ArrayList()) { it.pay_type != 4 }

    /** A paid call by a user whose account must buy VIP first. */
    fun needVipDialog(isFree: Boolean): Boolean {
        val user = AppUser.getInstance().user
        return !isFree && !user.isVip && user.registerCallForceVip == 1
    }

    /** The user still has the new user's free call. */
    /** Whether the user's gold pays a minute at the price. */
    fun canCall(price: Int): Boolean = AppUser.getInstance().user.giftCount >= price

    fun haveFreeCall(): Boolean = AppUser.getInstance().user.freeVideo == 1

    /** Refreshes the user's gold from the server (my_info). */
    fun updateMyInfo() {
        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", null) { success, obj ->
            val msg = obj.optJSONObject("data")?.optJSONObject("msg")
            if (success && msg != null) {
                AppUser.getInstance().user.giftCount = msg.optInt("gift_count", AppUser.getInstance().user.giftCount)
            }
        }
    }

    /** Reports a completed share to the server, which may award a free call; the user is updated. */
    fun requestShare() {
        AppAsyncHttpHelper.httpsGet("/app/user/share.php", null) { success, obj ->
            if (success && obj.optInt("code") == 200) AppUser.getInstance().parseUser(obj.optJSONObject("data"))
        }
    }

    /** Seconds left until the end of today. */
    fun getTotalRemainSeconds(): Int {
        val now = Calendar.getInstance()
        val end = now.clone() as Calendar
        end.add(Calendar.DAY_OF_YEAR, 1)
        end.set(Calendar.HOUR_OF_DAY, 0)
        end.set(Calendar.MINUTE, 0)
        end.set(Calendar.SECOND, 0)
        end.set(Calendar.MILLISECOND, 0)
        return ((end.timeInMillis - now.timeInMillis) / 1000).toInt()
    }
}
