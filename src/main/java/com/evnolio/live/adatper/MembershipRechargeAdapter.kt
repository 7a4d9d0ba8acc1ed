/*
 * Feeds a list view one text row per string, reusing the row it is handed. The inflated layout's
 * root must be a TextView, since getView casts it. A null entry sets null text, which shows as an
 * empty row.
 */
package com.evnolio.live.adatper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.evnolio.live.R

/** One marquee line for each recent recharge. */
open class MembershipRechargeAdapter(private val context: Context, private val list: List<String?>) : BaseAdapter() {
    override fun getCount() = list.size

    override fun getItem(position: Int) = list[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView is reused as is, so only as many rows are inflated as the list
        // needs to fill its visible area.
        val view = (convertView ?: LayoutInflater.from(context).inflate(R.layout.item_marquee_text, parent, false)) as TextView
        view.text = list[position]
        return view
    }
}
