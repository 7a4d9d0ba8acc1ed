package com.evnolio.live.fragment

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.evnolio.live.R
import com.evnolio.live.bean.Country
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray

/**
 * Lists the countries of country_list.php (with their dialling codes when opened with showNum); a tap reports the
 * country and closes the list.
 */
class SelectCountryFragment : BaseDialogFragment() {
    private var listener: OnCountryClickListener? = null

    override val layoutId: Int
        get() = R.layout.fragment_select_country

    fun setOnCountryClickListener(listener: OnCountryClickListener) {
        this.listener = listener
    }

    override fun initView(savedInstanceState: Bundle?) {
        val showNum = requireArguments().getBoolean("showNum")
        val listView = requireView().findViewById<ListView>(R.id.lv_country)
        AppAsyncHttpHelper.httpsGet("/app/misc/country_list.php", null) { success, obj ->
            val msg = obj.optJSONObject("data")?.optJSONArray("msg")
            if (!success || obj.optInt("code") != 200 || msg == null) {
                context?.let { ApplicationUtil.showToast(it, obj.optString("desc", it.getString(R.string.network_err))) }
                return@httpsGet
            }
            val countries = parse(msg)
            val names = countries.map { if (showNum) "${it.country_name} +${it.num}" else it.country_name }
            listView.adapter = ArrayAdapter(listView.context, android.R.layout.simple_list_item_1, names)
            listView.setOnItemClickListener { _, _, position, _ ->
                listener?.onCountryItemClick(countries[position])
                dismiss()
            }
        }
    }

    private fun parse(msg: JSONArray): List<Country> =
        Gson().fromJson(msg.toString(), object : TypeToken<List<Country>>() {}.type)

    fun interface OnCountryClickListener {
        fun onCountryItemClick(country: Country)
    }

    companion object {
        fun newInstance(flag: Boolean): SelectCountryFragment {
            val fragment = SelectCountryFragment()
            fragment.arguments = Bundle().apply { putBoolean("showNum", flag) }
            return fragment
        }
    }
}
