package com.evnolio.live.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.evnolio.live.bean.Country
import com.evnolio.live.util.AppAsyncHttpHelper
import com.google.gson.Gson

// placeholder: NAV writes this
class SelectCountryFragment : DialogFragment() {
    private var listener: OnCountryClickListener? = null

    fun setOnCountryClickListener(l: OnCountryClickListener) {
        listener = l
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        AppAsyncHttpHelper.httpsGet("/app/misc/country_list.php", null) { _, obj ->
            val countries = Gson().fromJson(obj.optJSONObject("data")?.optString("msg") ?: "[]", Array<Country>::class.java)
            for (c in countries) list.addView(TextView(requireContext()).apply {
                text = c.country_name
                setOnClickListener { listener?.onCountryItemClick(c); dismiss() }
            })
        }
        return list
    }

    fun interface OnCountryClickListener {
        fun onCountryItemClick(country: Country)
    }

    companion object {
        fun newInstance(flag: Boolean): SelectCountryFragment = SelectCountryFragment()
    }
}
