/*
 * Lists recharge power options taken from ChatCoinRechargeViewModel, using the count from
 * powerCount and each item from getPower(position). As with the goods adapter, the binding is
 * stored in the row's root tag on inflation and read back from recycled views.
 */
package com.evnolio.live.adatper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.databinding.DataBindingUtil
import com.evnolio.live.databinding.ItemChatCoinRechargePowerBinding
import com.evnolio.live.viewModel.ChatCoinRechargeViewModel

class ChatCoinPowerAdapter(val ctx: Context, val res : Int, val viewModel: ChatCoinRechargeViewModel) : ArrayAdapter<Any>(ctx, res){
    override fun getCount(): Int {
        // Size comes from the view model, not from ArrayAdapter's internal list.
        return viewModel.powerCount
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val binding = if(convertView == null){
            val recBinding = DataBindingUtil.inflate<ItemChatCoinRechargePowerBinding>(LayoutInflater.from(ctx),res,parent,false)
            // Recycled rows are recognised by this tag; an untagged convertView throws
            // NullPointerException.
            recBinding.root.tag = recBinding
            recBinding
        }else{
            convertView.tag?.run {
                this as ItemChatCoinRechargePowerBinding
            }?:throw NullPointerException()
        }
        binding.setData(viewModel.getPower(position))
        return binding.root
    }
}
