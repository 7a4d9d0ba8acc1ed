package com.evnolio.live.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.Interest
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MyInterestViewModel : ViewModel() {
    /** LCMyInterestActivity.TYPE_SIGN_UP or TYPE_MODIFY. */
    val type = MutableLiveData<Int>()

    /** The interests to choose from. */
    val list = MutableLiveData<List<Interest>>()

    /** The ids chosen so far; they start as the ids the screen was opened with. */
    var checkIds: ArrayList<Int>? = ArrayList()

    /** The ids the screen was opened with. */
    var initCheckId: ArrayList<Int>? = null
        set(value) {
            field = value
            checkIds = ArrayList(value ?: emptyList())
        }

    fun requestInterest() {
        AppAsyncHttpHelper.httpsGet("/app/misc/interest_config.php", null) { success, obj ->
            val data = obj.optJSONArray("data")
            if (!success || obj.optInt("code") != 200 || data == null) {
                val app = PMLokApp.getInstance()
                ApplicationUtil.showToast(app, obj.optString("desc", app.getString(R.string.network_err)))
                return@httpsGet
            }
            list.value = Gson().fromJson(data.toString(), object : TypeToken<List<Interest>>() {}.type)
        }
    }
}
