package com.evnolio.live.adatper

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.evnolio.live.R

/** The user's videos on the verification form: item 0 is the "add" tile, then each video's first frame. */
class VerifyMyVideoAdapter(private val context: Context, private val thumbs: ArrayList<Bitmap?>?) : BaseAdapter() {
    override fun getCount() = thumbs?.size ?: 0

    override fun getItem(position: Int) = thumbs!![position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = bindVideoTile(context, thumbs!![position], convertView, parent)
        view.findViewById<View>(R.id.iv_delete).visibility = View.GONE
        return view
    }
}
