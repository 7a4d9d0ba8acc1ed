/*
 * Supplies recharge goods rows whose count and content come from ChatCoinRechargeViewModel, not
 * from ArrayAdapter's own item storage. Each inflated row keeps its binding in the root view's
 * tag, so a recycled convertView gives that binding back directly. The row is bound to
 * viewModel.getConsume(position) and its price text is struck through.
 */
package com.evnolio.live.adatper

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.databinding.DataBindingUtil
import com.evnolio.live.databinding.ItemChatCoinRechargeGoodsBinding
import com.evnolio.live.viewModel.ChatCoinRechargeViewModel

class ChatCoinItemAdapter(val ctx: Context, val res:Int, val viewModel: ChatCoinRechargeViewModel) : ArrayAdapter<Any>(ctx, res){

    override fun getCount(): Int {

        // The row count follows payWayGoodsCount in the view model, so positions passed to
        // getConsume stay within that count.
        return viewModel.payWayGoodsCount
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val binding = if(convertView == null){
            val recBinding = DataBindingUtil.inflate<ItemChatCoinRechargeGoodsBinding>(LayoutInflater.from(ctx),res,parent,false)
            // The tag is how a recycled view hands its binding back; a convertView without a tag
            // throws NullPointerException.
            recBinding.root.tag = recBinding
            recBinding
        }else{
            convertView.tag?.run {
                this as ItemChatCoinRechargeGoodsBinding
            }?:throw NullPointerException()
        }
        binding.setConsume(viewModel.getConsume(position))
        // Assigning flags replaces the paint's flags with only the strike-through flag.
        binding.tvPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        return binding.root

    }

}
