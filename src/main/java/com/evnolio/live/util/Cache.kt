package com.evnolio.live.util

import com.evnolio.live.bean.Country
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Data loaded in the app's language, dropped when the language changes.
 */
object Cache {
    private var countries: List<Country>? = null

    /** The countries of country_list.php, loaded once; cb hears whether they loaded, and the server's desc if not. */
    fun getCountriesAsyn(cb: (countries: List<Country>?, isLoadSuccess: Boolean, desc: String?) -> Unit) {
        countries?.let { return cb(it, true, null) }
        AppAsyncHttpHelper.httpsGet("/app/misc/country_list.php", null) { success, obj ->
            val msg = obj.optJSONObject("data")?.optJSONArray("msg")
            if (success && obj.optInt("code") == 200 && msg != null) {
                countries = Gson().fromJson(msg.toString(), object : TypeToken<List<Country>>() {}.type)
                cb(countries, true, null)
            } else {
                cb(null, false, obj.optString("desc", null))
            }
        }
    }

    /** The id of the country with that name, or 0 when it is not in the loaded list. */
    fun getCountryId(countryName: String): Int = countries?.firstOrNull { it.country_name == countryName }?.id ?: 0

    fun reloadData() {
        countries = null
    }
}
