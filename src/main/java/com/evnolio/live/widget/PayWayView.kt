package com.evnolio.live.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.bean.PayWayBean
import com.evnolio.live.util.GlideUtil

/** One pay way in the row of pay ways: its icon and name, highlighted while selected. */
class PayWayView(context: Context, payWay: PayWayBean, selected: Boolean) : FrameLayout(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_pay_way, this, true)
        findViewById<TextView>(R.id.tv_pay_name).text = payWay.pay_name
        GlideUtil.loadImage(findViewById<ImageView>(R.id.iv_pay_icon), payWay.pay_icon)
        setSelect(selected)
    }

    fun setSelect(selected: Boolean) {
        isSelected = selected
    }
}
