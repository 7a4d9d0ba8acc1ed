package com.evnolio.live.adatper

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.evnolio.live.R

/**
 * The verification video grid: item 0 is the record tile, then the video's first frame, which can be
 * deleted while the form is editable (status -1 or 2).
 */
class VerifyVideoAdapter(
    private val context: Context,
    private val thumbs: ArrayList<Bitmap?>?,
    private val verifyStatus: Int
) : BaseAdapter() {
    private var deleteListener: DeleteVideoItemListener? = null

    fun setOnDeleteVideoItemListener(l: DeleteVideoItemListener) {
        deleteListener = l
    }

    override fun getCount() = thumbs?.size ?: 0

    override fun getItem(position: Int) = thumbs!![position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = bindVideoTile(context, thumbs!![position], convertView, parent)
        val delete = view.findViewById<View>(R.id.iv_delete)
        delete.visibility = if (position > 0 && (verifyStatus == -1 || verifyStatus == 2)) View.VISIBLE else View.GONE
        delete.setOnClickListener { deleteListener?.deleteVideoItem(position) }
        return view
    }

    interface DeleteVideoItemListener {
        fun deleteVideoItem(position: Int)
    }
}

/** A tile showing a video frame, or the "add" tile for null. */
internal fun bindVideoTile(context: Context, thumb: Bitmap?, convertView: View?, parent: ViewGroup): View {
    val view = convertView ?: gridItemView(context, parent)
    view.findViewById<View>(R.id.tv_add).visibility = if (thumb == null) View.VISIBLE else View.GONE
    val image = view.findViewById<ImageView>(R.id.iv_thumb)
    image.visibility = if (thumb == null) View.GONE else View.VISIBLE
    image.setImageBitmap(thumb)
    return view
}
