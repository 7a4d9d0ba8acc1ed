/*
 * Builds one text row per entry of the gift-rank JSON passed in arguments, numbered in the order
 * the server sent them.
 */
package com.evnolio.live.present

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.fragment.BaseDialogFragment
import org.json.JSONObject

/** Who gave the user the most gold in gifts, from the server's gift rank ({list: [{nickname, amount}]}), most first. */
class RankDialog : BaseDialogFragment() {
    override val layoutId: Int
        get() = R.layout.dialog_rank

    override fun initView(savedInstanceState: Bundle?) {
        val rows = requireView().findViewById<LinearLayout>(R.id.ll_rank)
        // With no JSON argument, "{}" is parsed; it has no list, so the dialog stays empty, as it
        // does for a payload without "list".
        val list = JSONObject(requireArguments().getString(ARG_JSON, "{}")).optJSONArray("list") ?: return
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            rows.addView(TextView(requireContext()).apply {
                // The rank is the index plus one, so entry 0 shows as 1. A missing nickname shows
                // as an empty string and a missing amount as 0.
                text = getString(R.string.rank_line, i + 1, item.optString("nickname"), item.optInt("amount"))
                // Padding values are raw pixels, not dp.
                setPadding(0, 12, 0, 12)
            })
        }
    }

    companion object {
        private const val ARG_JSON = "json"

        @JvmStatic
        fun newInstance(json: String) = RankDialog().apply { arguments = Bundle().apply { putString(ARG_JSON, json) } }
    }
}
