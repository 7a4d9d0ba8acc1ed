package com.evnolio.live.adatper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.bean.Consume

/**
 * The prices of a grid; the checked one is drawn activated (a grid resets selected as it lays out its children) and
 * reported to the select listener as it is drawn.
 */
open class RechargePriceAdapter(
    private val context: Context,
    private var list: List<Consume?>,
    private val layoutRes: Int = R.layout.item_recharge_price
) : BaseAdapter() {
    private var listener: SelectListener? = null

    interface SelectListener {
        fun onItemSelect(pos: Int)
    }

    fun setOnSelectListener(l: SelectListener) {
        listener = l
    }

    fun setConsumeList(list: List<Consume?>) {
        this.list = list
        notifyDataSetChanged()
    }

    protected open fun isChecked(position: Int) = list[position]?.isCheck == true

    override fun getCount() = list.size

    override fun getItem(position: Int) = list[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutRes, parent, false)
        val consume = list[position]
        view.findViewById<TextView>(R.id.tv_name).text = consume?.name
        view.findViewById<TextView>(R.id.tv_price).text = consume?.from_price
        view.isActivated = isChecked(position)
        if (view.isActivated) listener?.onItemSelect(position)
        return view
    }
}
