/*
 * Shows interest names as chips in a recycler list. Which chips are checked is not stored here but
 * in a list inside the activity's MyInterestViewModel, so the screen can read the choice directly.
 * Each bind reads that list, and each tap edits it and rebinds only the tapped row.
 */
package com.evnolio.live.adatper

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import com.evnolio.live.R
import com.evnolio.live.bean.Interest
import com.evnolio.live.viewModel.MyInterestViewModel

/**
 * The first showCount interests; when checkable, a tap checks or unchecks one in the screen's
 * MyInterestViewModel.checkIds, up to maxCheck of them.
 */
class MyInterestAdapter(
    context: Activity,
    private val list: List<Interest>,
    private val showCount: Int,
    private val checkable: Boolean,
    private val maxCheck: Int
) : RecyclerView.Adapter<MyInterestAdapter.Holder>() {
    /**
     * Scoped to the activity, so this adapter and the screen get the same view model instance; the
     * cast throws if the activity is not a ViewModelStoreOwner.
     */
    private val viewModel = ViewModelProvider(context as ViewModelStoreOwner)[MyInterestViewModel::class.java]

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_interest)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_interest, parent, false))

    /**
     * Caps the rows: with showCount 6 and 10 interests, 6 rows show; with only 3 interests, 3
     * show.
     */
    override fun getItemCount() = minOf(showCount, list.size)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val interest = list[position]
        // On the first bind, creates the checked list and stores it back, so every later bind and
        // tap shares that one list.
        val checkIds = viewModel.checkIds ?: ArrayList<Int>().also { viewModel.checkIds = it }
        holder.name.text = interest.name
        holder.name.isSelected = interest.id in checkIds
        holder.itemView.setOnClickListener {
            if (!checkable) return@setOnClickListener
            if (interest.id in checkIds) {
                checkIds.remove(interest.id)
            } else if (checkIds.size < maxCheck) {
                checkIds.add(interest.id)
            }
            // Uses the holder's current position rather than the captured one, since rows may have
            // moved since this bind.
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }
}
