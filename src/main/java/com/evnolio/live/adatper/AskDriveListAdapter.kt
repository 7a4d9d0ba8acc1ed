/*
 * Shows a list of MallSendList entries in a ListView-style adapter, one data-bound row per entry.
 * A new row is inflated only when no convertView is offered; otherwise the binding already
 * attached to the recycled view is looked up and given the new item. updateData swaps the whole
 * list and asks the list view to redraw.
 */
package com.evnolio.live.adatper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.databinding.DataBindingUtil
import com.evnolio.live.R
import com.evnolio.live.bean.MallSendList
import com.evnolio.live.databinding.ItemAskDriveListBinding

class AskDriveListAdapter(val ctx: Context?, var datas: List<MallSendList>?) : BaseAdapter() {
    /**
     * A null list counts as zero rows, so no getView call happens before data arrives.
     */
    override fun getCount(): Int {
        return if(datas != null){
            datas!!.size
        }else{
            0
        }
    }

    /**
     * Returns the position, not the MallSendList element.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // Recycled rows reuse their existing binding instead of inflating again.
        val  binding:  ItemAskDriveListBinding? = if(convertView == null){
            DataBindingUtil.inflate<ItemAskDriveListBinding>(LayoutInflater.from(ctx),R.layout.item_ask_drive_list,parent,false)
        }else{
            DataBindingUtil.findBinding<ItemAskDriveListBinding>(convertView)
        }
        val data = datas?.get(position)
        binding?.setData(data)
        return binding?.getRoot();
    }

    /**
     * Replaces the list reference rather than copying it, then triggers a full redraw.
     */
    fun updateData(datas: List<MallSendList>?) {
        this.datas = datas
        this.notifyDataSetChanged()
    }
}
