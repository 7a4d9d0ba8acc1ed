/*
 * Shows each visitor as a grid tile with a nickname and a round head image. The list is read on
 * every bind, so the caller's changes show after it notifies. getVisitorId gives the visitor id at
 * a position as a string.
 */
package com.evnolio.live.adatper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.bean.VisitorUser
import com.evnolio.live.util.GlideUtil

/** The visitors grid: each visitor's head and nickname; the caller changes the list and notifies. */
class VisitorAdapter(private val context: Context, private val list: List<VisitorUser>) : BaseAdapter() {
    override fun getCount() = list.size

    override fun getItem(position: Int) = list[position]

    override fun getItemId(position: Int) = position.toLong()

    fun getVisitorId(position: Int): String = list[position].id.toString()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_visitor, parent, false)
        val visitor = list[position]
        view.findViewById<TextView>(R.id.tv_nick).text = visitor.nickname
        // The default head passed to loadCircleImage: sex 1 gets the male drawable, and any other
        // value gets the female one.
        val head = if (visitor.sex == 1) R.drawable.ic_head_male else R.drawable.ic_head_female
        GlideUtil.loadCircleImage(view.findViewById<ImageView>(R.id.iv_head), visitor.head_image, head)
        return view
    }
}
