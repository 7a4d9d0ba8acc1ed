/*
 * Renders DriveMall rows with data binding and forwards two row taps to optional callbacks given
 * to the constructor. getView reuses the binding of a recycled view, binds the DriveMall at the
 * position if the list is non-empty, and attaches fresh click listeners on every call. The days
 * icon reports the position and its own view, and the try button reports the position and the
 * bound DriveMall. updateData swaps the list and redraws.
 */
package com.evnolio.live.adatper

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.databinding.DataBindingUtil
import com.evnolio.live.R
import com.evnolio.live.bean.DriveMall
import com.evnolio.live.databinding.ItemDriveMalBinding

class DriveMallAdapter(val ctx: Context?, var data: List<DriveMall>?,val onShowDriveDays:((Int, View?)->Unit)? = null, val onShowDrive:((Int, DriveMall?)->Unit)? = null) : BaseAdapter() {
    override fun getCount(): Int {
        // A null list gives zero rows.
        return if(data == null) 0 else data!!.size
    }

    override fun getItem(position: Int): Any? {
        // Returns the position, not the DriveMall element.
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val  binding:  ItemDriveMalBinding? = if(convertView == null){
            DataBindingUtil.inflate<ItemDriveMalBinding>(LayoutInflater.from(ctx),R.layout.item_drive_mal,parent,false)
        }else{
            DataBindingUtil.findBinding<ItemDriveMalBinding>(convertView)
        }
        var driveMall: DriveMall? = null
        // With a null or empty list no item is bound, and driveMall stays null for the try
        // callback.
        if(data != null){
            if(data!!.size > 0) {
                driveMall = data?.get(position)
                if(binding != null){
                    binding.setDriveMall(driveMall)
                }
            }
        }
        // Listeners are set again on every bind, so a recycled row reports its current position
        // and item rather than the ones it was first created for.
        binding?.ivDays?.setOnClickListener {
            onDaysClick(position, binding,it)
        }
        binding?.tvTry?.setOnClickListener{
            onDriveClick(position, driveMall,it)
        }

        // Overwrites all paint flags with strike-through for the original price.
        binding?.tvOriginalPrice?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG

        return binding?.getRoot();
    }

    /**
     * Passes binding.ivDays, the same view the listener is on, so the caller can anchor something
     * to the icon; nothing happens when no callback was given.
     */
    private fun onDaysClick(position: Int, binding: ItemDriveMalBinding?, view: View){
        if(onShowDriveDays != null) {
            onShowDriveDays!!.invoke(position, binding?.ivDays)
        }
    }
    /**
     * Does nothing when onShowDrive is null; driveMall may be null if the list was empty at bind
     * time.
     */
    private fun onDriveClick(position: Int, driveMall: DriveMall?, view: View){
        if(onShowDrive != null) {
            onShowDrive!!.invoke(position, driveMall)
        }
    }


    /**
     * The new list replaces the old reference, and every visible row is rebound through getView.
     */
    fun updateData(data: List<DriveMall>?) {
        this.data = data
        notifyDataSetChanged()
    }

}
