/*
 * Gives a recycler list whose rows all come from one data-bound layout. Each row's binding and
 * item are handed to cb, so all per-row logic lives with the caller.
 */
package com.evnolio.live.adatper

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/**
 * A list whose rows are the data-bound layoutId; cb binds each row to its item.
 */
class RVCommonAdapter<B : ViewDataBinding, D>(
    private val layoutId: Int,
    private val context: Context,
    private val list: List<D>?,
    private val cb: BindingCB<B, D>
) : RecyclerView.Adapter<RVCommonAdapter.Holder<B>>() {

    class Holder<B : ViewDataBinding>(val binding: B) : RecyclerView.ViewHolder(binding.root)

    interface BindingCB<B, D> {
        fun onBinding(binding: B?, item: D?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder<B> =
        Holder(DataBindingUtil.inflate(LayoutInflater.from(context), layoutId, parent, false))

    override fun onBindViewHolder(holder: Holder<B>, position: Int) {
        // Forces the bindings to run now, so the row is measured with its new values rather than
        // those of the previous item.
        cb.onBinding(holder.binding, list!![position])
        holder.binding.executePendingBindings()
    }

    /**
     * A null list counts as empty, so no rows are created or bound.
     */
    override fun getItemCount() = list?.size ?: 0
}
