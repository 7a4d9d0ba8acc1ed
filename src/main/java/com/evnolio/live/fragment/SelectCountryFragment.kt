/*
 * Loads the country list from Cache and shows each country's name in a list. When loading fails, a
 * toast explains why and the list stays empty. Tapping a row reports that country to the listener
 * and closes the dialog.
 */
package com.evnolio.live.fragment

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.evnolio.live.R
import com.evnolio.live.bean.Country
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.Cache

/**
 * Lists the countries of country_list.php; a tap reports the country and closes the list.
 */
class SelectCountryFragment : BaseDialogFragment() {
    private var listener: OnCountryClickListener? = null

    override val layoutId: Int
        get() = R.layout.fragment_select_country

    fun setOnCountryClickListener(listener: OnCountryClickListener) {
        this.listener = listener
    }

    override fun initView(savedInstanceState: Bundle?) {
        val listView = requireView().findViewById<ListView>(R.id.lv_country)
        // The callback can run after the dialog has gone, hence the context null check below.
        Cache.getCountriesAsyn { countries, isLoadSuccess, desc ->
            if (!isLoadSuccess) {
                // The server's desc is shown when present; otherwise the generic network error
                // string is used.
                context?.let { ApplicationUtil.showToast(it, desc ?: it.getString(R.string.network_err)) }
                return@getCountriesAsyn
            }
            // Assumes a non-null list whenever loading succeeds.
            listView.adapter = ArrayAdapter(listView.context, android.R.layout.simple_list_item_1, countries!!.map { it.country_name })
            listView.setOnItemClickListener { _, _, position, _ ->
                listener?.onCountryItemClick(countries[position])
                dismiss()
            }
        }
    }

    fun interface OnCountryClickListener {
        fun onCountryItemClick(country: Country)
    }

    companion object {
        fun newInstance(flag: Boolean) = SelectCountryFragment()
    }
}
