package com.evnolio.live.viewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnolio.live.R
import com.evnolio.live.bean.Country
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.Cache

/** The payout details form; the countries are held as their num, and shown by name once the list is loaded. */
class DueBankViewModel : ViewModel() {
    val payee = MutableLiveData<String>()
    val payeeAddress = MutableLiveData<String>()
    val bankAddress = MutableLiveData<String>()
    val swiftCode = MutableLiveData<String>()
    val iban = MutableLiveData<String>()
    val phoneNum = MutableLiveData<String>()
    val payee_country = MutableLiveData<String>()
    val bank_country = MutableLiveData<String>()
    val status = MutableLiveData(-1)
    val countrys = MutableLiveData<MutableList<Country>>()

    /** Submitted (0) and passed (1) details are locked. */
    fun canEdit(): Boolean = status.value != 0 && status.value != 1

    fun countryName(num: String?): String? = countrys.value?.firstOrNull { it.num == num }?.country_name

    fun requireCountry(ctx: Context) {
        Cache.getCountriesAsyn { list, isLoadSuccess, desc ->
            if (isLoadSuccess) countrys.value = list!!.toMutableList()
            else ApplicationUtil.showToast(ctx, desc ?: ctx.getString(R.string.network_err))
        }
    }
}
