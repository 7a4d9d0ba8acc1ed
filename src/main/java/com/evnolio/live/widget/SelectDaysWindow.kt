/*
 * A popup with one row per price, each showing its number of days and its price. Setting lst
 * rebuilds the rows. Tapping a row stores that row's index in driveMall.curPriceIdx and closes the
 * popup. driveMall is read when a row is tapped, not when lst is set, so the two can be assigned
 * in either order.
 */
package com.evnolio.live.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.bean.DriveMall

/** Lists a mall item's numbers of days with their prices; a tap makes it the item's chosen price. */
class SelectDaysWindow(context: Context) : PopupWindow(context) {
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    var driveMall: DriveMall? = null
    var lst: List<DriveMall.Price>? = null
        set(value) {
            field = value
            // Old rows are removed first, so setting lst again replaces the list, and setting null
            // leaves the popup empty.
            rows.removeAllViews()
            value?.forEachIndexed { index, price ->
                rows.addView(TextView(rows.context).apply {
                    text = context.getString(R.string.days_price, price.days, price.price)
                    // These padding values are in pixels, not dp.
                    setPadding(24, 16, 24, 16)
                    setOnClickListener {
                        driveMall?.curPriceIdx = index
                        dismiss()
                    }
                })
            }
        }

    init {
        contentView = rows
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
    }
}
