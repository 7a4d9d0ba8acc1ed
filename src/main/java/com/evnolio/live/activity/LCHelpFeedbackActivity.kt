/*
 * Shows the help entries as a list in which each row expands and collapses when tapped, with links
 * back and to the feedback screen. onCreate starts the request on LCHelpFeedbackViewModel, then
 * observes its helpBeans. Each emitted list builds a new RVCommonAdapter for the RecyclerView.
 * Each row's binding keeps its own isShow flag, and tapping the row flips it.
 */
package com.evnolio.live.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import com.evnolio.live.R
import com.evnolio.live.adatper.RVCommonAdapter
import com.evnolio.live.bean.HelpBean
import com.evnolio.live.databinding.ActivityHelpFeedbackBinding
import com.evnolio.live.databinding.ItemHelpBinding
import com.evnolio.live.util.ApplicationUtil

class LCHelpFeedbackActivity : BaseActivity() {
    private val viewModel by viewModels<LCHelpFeedbackViewModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DataBindingUtil.setContentView<ActivityHelpFeedbackBinding>(this,
            R.layout.activity_help_feedback
        )
        initView()
        viewModel.requestHelp()
        // Because the list lives in the ViewModel, observing again after a configuration change
        // redelivers the last list without a second request.
        viewModel.helpBeans.observe(this) {
            bindHelpList(it)
        }
    }

    private fun bindHelpList(list: List<HelpBean>?) {
        // toggles whether the item's content is expanded
        fun toggleContent(binding: ItemHelpBinding, view: View) {
            // A null isShow counts as collapsed, so the first tap expands the row.
            if (binding.isShow != null && binding.isShow == true) {
                binding.isShow = false
            } else {
                binding.isShow = true
            }
        }
        // Each emission replaces the whole adapter, so expanded rows return to their default state
        // when a new list arrives.
        findViewById<RecyclerView>(R.id.recyclerView).adapter =
            RVCommonAdapter(R.layout.item_help, this,
                list,
                object : RVCommonAdapter.BindingCB<ItemHelpBinding,HelpBean> {
                    override fun onBinding(binding: ItemHelpBinding?, item: HelpBean?) {
                        // The click listener is set on the row's root view, so a tap anywhere in
                        // the row toggles that row's binding.
                        binding?.setData(item)
                        binding?.root?.setOnClickListener { view ->
                            toggleContent(binding, view)
                        }
                    }
                })
    }


    private fun initView() {

    }

    /**
     * Dispatches on view id: the back icon finishes the screen, and the feedback text opens
     * LCFeedBackActivity with no extras.
     */
    fun onClick(v: View?) {
        when (v?.id) {
            com.evnolio.chatlite.R.id.ivBack -> finish()
            R.id.tvFeedback -> ApplicationUtil.jumpToActivity(
                this, LCFeedBackActivity::class.java, null
            )
        }
    }
    companion object {
        fun start(ctx: Context?) {
            // A null context returns early and starts nothing.
            val intent = Intent(ctx ?: return, LCHelpFeedbackActivity::class.java)
            ctx.startActivity(intent)
        }
    }
}
