/*
 * Shows the daily sign-in list and lets the user sign from a dialog. The ViewModel is scoped to
 * this fragment and bound into the layout the base class inflated. The list arrives as LiveData
 * and gets a fresh adapter on each update. A sign request reports through signResult; on success a
 * reward dialog opens and the list is requested again so it shows the new state.
 */
package com.evnolio.live.dialog

import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.evnolio.live.R
import com.evnolio.live.activity.LCEarnPlanActivity
import com.evnolio.live.adatper.RVCommonAdapter
import com.evnolio.live.bean.EverSign
import com.evnolio.live.databinding.DialogSignBinding
import com.evnolio.live.databinding.ItemSignBinding
import com.evnolio.live.fragment.BaseDialogFragment

/**
 * The daily sign dialog: the cycle's rewards, the signed total and today's countdown; signing
 * shows the reward.
 */
class SignDialog : BaseDialogFragment() {
    override val layoutId: Int
        get() = R.layout.dialog_sign

    override fun initView(savedInstanceState: Bundle?) {
        val viewModel = ViewModelProvider(this).get(SignDialogViewModel::class.java)
        // The view is the one BaseDialogFragment.onCreateView inflated from layoutId, so
        // dialog_sign must be a data-binding layout or the non-null assertion fails.
        val binding: DialogSignBinding = DataBindingUtil.bind(requireView())!!
        binding.viewModel = viewModel
        // Layout expressions that read LiveData only update while a lifecycle owner is set.
        binding.lifecycleOwner = viewLifecycleOwner
        binding.tvSign.setOnClickListener { viewModel.requestSign(requireContext()) }
        viewModel.signUpListData.observe(viewLifecycleOwner) {
            binding.root.findViewById<RecyclerView>(R.id.rv_sign).adapter =
                RVCommonAdapter(R.layout.item_sign, requireContext(), it,
                    object : RVCommonAdapter.BindingCB<ItemSignBinding, EverSign> {
                        override fun onBinding(binding: ItemSignBinding?, item: EverSign?) {
                            binding?.data = item
                        }
                    })
        }
        viewModel.signResult.observe(viewLifecycleOwner) {
            // Only a result of 1 shows the reward and refreshes; any other value leaves the dialog
            // as it is.
            if (it == 1) {
                val reward = InviteDialog(requireContext(), viewModel.signGoldCount.value ?: "", viewModel.signPhotoUrl.value ?: "")
                // Invite opens the invite page
                reward.setOnDialogClickListener(object : InviteDialog.OnDialogClickListener {
                    override fun onNoClick() {}
                    override fun onClick() = startActivity(Intent(requireContext(), LCEarnPlanActivity::class.java))
                })
                reward.show()
                viewModel.requestSignList(requireContext())
            }
        }
        // The first load of the list; later loads happen only after a successful sign.
        viewModel.requestSignList(requireContext())
    }
}
