package com.evnolio.live.viewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnolio.live.R
import com.evnolio.live.bean.Country
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.ChannelUtil
import com.google.gson.Gson
import org.json.JSONObject

/**
 * The sign-up profile: nickname, sex, birthday and country, and the account it is registered for (a phone, or a
 * third-party login's openId and loginType).
 */
class ImprovingDataViewModel : ViewModel() {
    val name = MutableLiveData<String>()
    val country = MutableLiveData<String>()
    val birthDay = MutableLiveData<String>()

    /** 0 boy, 1 girl; null until one is chosen. */
    val sexId = MutableLiveData<Int>()
    val showLoading = MutableLiveData(false)

    /** The register.php answer. */
    val doneJsonObj = MutableLiveData<RequireCBData>()
    var phone: String? = null
    var openId: String? = null
    var countryId: String? = null
    var loginType = 0
    var thirdPart = false

    class RequireCBData(val isSuccess: Boolean, val jsonObject: JSONObject)

    /** The country the server places this device in. */
    fun requestCurrentCountry(ctx: Context) {
        AppAsyncHttpHelper.httpsGet("/app/user/nickname.php", null) { success, obj ->
            val current = obj.optJSONObject("data")?.optJSONObject("msg")?.optJSONObject("current_country")
            if (success && current != null && countryId == null) {
                val found = Gson().fromJson(current.toString(), Country::class.java)
                country.value = found.country_name
                countryId = found.id.toString()
            }
        }
    }

    /** Registers the profile (signed with the server's timestamp) once nickname, birthday and country are set. */
    fun done(ctx: Context) {
        if (name.value.isNullOrBlank() || birthDay.value.isNullOrEmpty() || countryId.isNullOrEmpty()) {
            ApplicationUtil.showToast(ctx, R.string.complete_info)
            return
        }
        showLoading.value = true
        AppAsyncHttpHelper.httpsGet("/app/user/timestamp.php", null) { success, obj ->
            if (!success || obj.optInt("code") != 200) {
                finish(success, obj)
                return@httpsGet
            }
            val timestamp = obj.optJSONObject("data")?.optLong("timestamp") ?: 0L
            val params = AsyncHttpHelper.RequestParams()
            params.put("nickname", name.value!!.trim())
            params.put("birthday", birthDay.value)
            params.put("country", countryId)
            // the server's sex: 1 male, 2 female; none chosen counts as girl, as the activity stores it
            params.put("sex", if (sexId.value == 0) "1" else "2")
            params.put("signature", ApplicationUtil.getRegisterSignature(timestamp))
            params.put("timestamp", timestamp.toString())
            params.put("inviteUid", ChannelUtil.getInstance().inviteUid)
            if (phone != null) params.put("phone", phone)
            if (thirdPart) {
                params.put("type", loginType.toString())
                params.put("token", openId)
            }
            AppAsyncHttpHelper.httpsPost("/app/user/register.php", params) { ok, json -> finish(ok, json) }
        }
    }

    private fun finish(success: Boolean, json: JSONObject) {
        showLoading.value = false
        doneJsonObj.value = RequireCBData(success, json)
    }
}
