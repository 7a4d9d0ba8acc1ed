package com.evnolio.live.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.Interest
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.CommonUtil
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
            if (!CommonUtil.isResponseOk(PMLokApp.getInstance(), success, obj)) return@httpsGet
            val data = obj.optJSONArray("data") ?: return@httpsGet
            list.value = Gson().fromJson(data.toString(), object : TypeToken<List<Interest>>() {}.type)
        }
    }
}
