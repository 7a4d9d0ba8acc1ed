package com.evnolio.live.adatper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.databinding.DataBindingUtil
import com.evnolio.live.R
import com.evnolio.live.bean.MyDrive
import com.evnolio.live.databinding.ItemMyDriveBinding

/**
 * The user's mounts. The use button asks to use a mount not in use (true) or to stop the one in use (false);
 * renew buys the same mount for its days again.
 */
class MyDriveAdapter(val ctx: Context?, var data: List<MyDrive>?, val onUse: ((Boolean, MyDrive?) -> Unit)? = null, val onBuy: ((MyDrive?) -> Unit)? = null) : BaseAdapter() {
    override fun getCount(): Int = data?.size ?: 0

    override fun getItem(position: Int): Any? = data?.get(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val binding = if (convertView == null) {
            DataBindingUtil.inflate<ItemMyDriveBinding>(LayoutInflater.from(ctx), R.layout.item_my_drive, parent, false)
        } else {
            DataBindingUtil.findBinding<ItemMyDriveBinding>(convertView)
        }
        val drive = data?.get(position)
        binding?.drive = drive
        binding?.tvUse?.setOnClickListener { onUse?.invoke(drive?.use != 1, drive) }
        binding?.tvRenew?.setOnClickListener { onBuy?.invoke(drive) }
        return binding?.root
    }

    fun updateData(data: List<MyDrive>?) {
        this.data = data
        notifyDataSetChanged()
    }
}
