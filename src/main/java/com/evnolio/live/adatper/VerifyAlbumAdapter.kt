/*
 * Shows the verification album as grid tiles built by gridItemView. Position 0 is always the add
 * tile, whatever the list holds there. Every other position loads its photo's thumb, or its path
 * when it has no thumb. A delete tap only passes the position to the listener, which must remove
 * the item and notify. gridItemView also sizes the video grids' tiles through bindVideoTile.
 */
package com.evnolio.live.adatper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import com.evnolio.live.R
import com.evnolio.live.bean.AlbumUser
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.GlideUtil

/**
 * The album grid of the verification form: item 0 is the "add" tile, the others are photos. Photos can be
 * deleted while the form is editable (status -1 or 2).
 */
class VerifyAlbumAdapter(
    private val context: Context,
    private val list: MutableList<AlbumUser>?,
    private val verifyStatus: Int
) : BaseAdapter() {
    private var deleteListener: DeleteAlbumItemListener? = null

    fun setOnDeleteAlbumItemListener(l: DeleteAlbumItemListener) {
        deleteListener = l
    }

    override fun getCount() = list?.size ?: 0

    override fun getItem(position: Int) = list!![position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled tile keeps the size gridItemView gave it; only newly inflated tiles are
        // sized.
        val view = convertView ?: gridItemView(context, parent)
        val photo = view.findViewById<ImageView>(R.id.iv_thumb)
        // Both visibilities are set on every bind, since a recycled tile may have been the add
        // tile or a photo before.
        view.findViewById<View>(R.id.tv_add).visibility = if (position == 0) View.VISIBLE else View.GONE
        photo.visibility = if (position == 0) View.GONE else View.VISIBLE
        if (position > 0) GlideUtil.loadImage(photo, list!![position].thumb ?: list[position].path)
        val delete = view.findViewById<View>(R.id.iv_delete)
        // Status -1 or 2 shows delete on photo tiles; any other status, for example 1, hides it on
        // every tile.
        delete.visibility = if (position > 0 && (verifyStatus == -1 || verifyStatus == 2)) View.VISIBLE else View.GONE
        // The listener gets the bound position; position 0 never shows the button.
        delete.setOnClickListener { deleteListener?.deleteAlbumItem(position) }
        return view
    }

    interface DeleteAlbumItemListener {
        fun deleteAlbumItem(position: Int)
    }
}

/** A square tile of the verification grids: a quarter of the screen width less the margins. */
internal fun gridItemView(context: Context, parent: ViewGroup): View {
    val view = LayoutInflater.from(context).inflate(R.layout.item_verify_grid, parent, false)
    // For example, a 1080 px wide screen where 30 dp is 90 px gives (1080 - 90) / 4 = 247 px, with
    // integer division dropping the remainder.
    val side = (ApplicationUtil.getScreenWidth(context) - ApplicationUtil.dip2px(30f)) / 4
    // Only the height is fixed to side; the width fills the grid column.
    view.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, side)
    return view
}
