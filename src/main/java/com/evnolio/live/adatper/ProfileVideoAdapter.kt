/*
 * Shows a user's videos as grid tiles. Each tile is first built by the shared bindVideoTile with a
 * null frame, which marks it as an add tile. The next lines then turn it into an image tile: they
 * hide the add label and the delete button, show the image, and load it from the video's url.
 */
package com.evnolio.live.adatper

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.evnolio.live.R
import com.evnolio.live.bean.VideoModel
import com.evnolio.live.util.GlideUtil

/** A user's videos as tiles of their first frames; type is the list's kind (1: the user's own). */
class ProfileVideoAdapter(private val list: List<VideoModel>?, private val context: Context, type: Int) : BaseAdapter() {
    override fun getCount() = list?.size ?: 0

    override fun getItem(position: Int) = list!![position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A null frame makes bindVideoTile show the add label and hide the image; the lines below
        // reverse that, so they must run after this call.
        val view = bindVideoTile(context, null, convertView, parent)
        view.findViewById<View>(R.id.tv_add).visibility = View.GONE
        view.findViewById<View>(R.id.iv_delete).visibility = View.GONE
        val image = view.findViewById<ImageView>(R.id.iv_thumb)
        image.visibility = View.VISIBLE
        GlideUtil.loadImage(image, list!![position].url)
        return view
    }
}
