/*
 * Adapts one combined gift list to a grid cell layout, showing each gift's image, name and price
 * and highlighting the selected cell.
 */
package com.evnolio.live.present.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.present.bean.Present
import com.evnolio.live.util.GlideUtil

/** The gift grid of the panel: the normal gifts, then the special ones; prices shown as gold or, divided by ratio, as money. */
class PresentAdapter(private val context: Context, normal: List<Present>?, special: List<Present>?) : BaseAdapter() {
    /**
     * Normal gifts come first, so a position below the normal list's size is a normal gift; a null
     * list counts as empty.
     */
    private val gifts = (normal ?: emptyList()) + (special ?: emptyList())
    /**
     * Index of the highlighted cell, or -1 for none; callers must call notifyDataSetChanged after
     * changing it.
     */
    var selected = -1
    var ratio = 0

    override fun getCount() = gifts.size

    override fun getItem(position: Int) = gifts[position]

    override fun getItemId(position: Int) = gifts[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_present, parent, false)
        val gift = gifts[position]
        GlideUtil.loadImage(view.findViewById<ImageView>(R.id.iv_img), gift.img)
        view.findViewById<TextView>(R.id.tv_name).text = gift.name
        // A ratio of 0 or less shows gold. For example, price 250 with ratio 100 shows 2.50, with
        // the decimal mark of the default locale.
        view.findViewById<TextView>(R.id.tv_price).text = if (ratio > 0) "%.2f".format(gift.price.toDouble() / ratio)
        else context.getString(R.string.gold_count, gift.price)
        view.isActivated = position == selected
        return view
    }
}
