/*
 * Runs a membership purchase screen with three parts: a two-card stacked carousel for the tiers, a
 * grid of price options, and a subscribe button that opens a recharge dialog. onCreate binds the
 * layout to the view model, copies the intent extras into it, prepares the payment helper and then
 * calls initView. The view model's type, selectIdx and payWays values are the shared state. Card
 * swipes set type and rebuild the grid, grid taps set selectIdx, and onClick passes all three to
 * the dialog.
 */
package com.evnolio.live.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.adatper.SubscribeMemberAdapter2
import com.evnolio.live.adatper.VipMarqueeTextAdapter
import com.evnolio.live.databinding.ActivityPmsubscribeMember2Binding
import com.evnolio.live.databinding.ItemVipCardBannerBinding
import com.evnolio.live.dialog.RechargeMemberDialogFragment
import com.evnolio.live.googlepay.GooglePayUtil2
import com.evnolio.live.util.ApplicationUtils
import com.evnolio.live.util.DialogFragmentHelper
import com.evnolio.live.util.GlideUtil
import com.evnolio.live.viewModel.SubscribeMemberViewModel2
import com.evnolio.live.widget.StackCardLayoutManager
import kotlinx.android.synthetic.main.activity_pmsubscribe_member2.*
import org.greenrobot.eventbus.EventBus

class LCSubscribeMemberActivity2: BaseActivity(), View.OnClickListener {
    /**
     * Lazy, so the provider is only asked once onCreate first touches viewModel, after the
     * activity exists.
     */
    private val viewModel: SubscribeMemberViewModel2  by lazy {
        ViewModelProvider(this)[SubscribeMemberViewModel2::class.java]
    }
    var googlePayUtil: GooglePayUtil2? = null
    var manager: StackCardLayoutManager? = null
    private val bannerAdapter =
        BannerAdapter()
    private lateinit var memberAdapter: SubscribeMemberAdapter2

    /**
     * Must run after setContentView, because the synthetic view references resolve against that
     * layout.
     */
    private fun initView() {
        var config = StackCardLayoutManager.StackConfig()
        config.stackScale = 0.9f
        config.stackCount = 2
        config.stackPosition = 0
        config.space = ApplicationUtils.dip2px(24f)
        config.parallex = 1.5f
        // Cycling lets the two cards wrap around. With autoCycle off, card changes come from
        // swipes or from the startCycle call in onClick.
        config.cycle = true
        config.autoCycle = false
        config.autoCycleTime = 3500
        config.direction = StackCardLayoutManager.StackDirection.RIGHT
        manager = StackCardLayoutManager(config)
        rv_member.layoutManager = manager
        // Items 1 and 2 become each card's binding type, so position 0 shows type 1 and position 1
        // shows type 2.
        var list =  arrayListOf(1,2)
        bannerAdapter.addData(list)
        rv_member.adapter = bannerAdapter
        viewModel.vipList.observe(this, {
            // An empty list creates no new adapter, so the marquee keeps whatever it showed
            // before.
            if (it.isNotEmpty()) VipMarqueeTextAdapter(this,it).run {
                mqvVip.adapter = this
            }
        })

        viewModel.payWays.observe(this, {
            if (it.isNotEmpty())
            {
                // The first load matches card 0: the first option is selected and the grid uses 3
                // columns and adapter mode 1.
                viewModel.selectIdx.value = 0
                gv_member.numColumns = 3
                memberAdapter =  SubscribeMemberAdapter2(this,R.layout.item_subscribe_member2,viewModel, 1)
                gv_member.adapter = memberAdapter
            }
        })

        gv_member.setOnItemClickListener { _, _, position, _ ->
            viewModel.selectIdx.value = position
            // Rebinds every cell so the new selectIdx can show in the grid.
            memberAdapter.notifyDataSetChanged()
        }
        manager?.setOnPositionChangeListener {
            // Stores the card position, 0 or 1, which onClick later passes to the dialog as the
            // tier.
            viewModel.type.value = it

            viewModel.payWays.value?.let {payWays ->
                if(payWays.size > 0){
                    // Only payWays[0] is read. Position 0 uses vip_prices with 3 columns and mode
                    // 1, and any other position uses super_vip_prices with 2 columns and mode 2.
                    // If the chosen list is empty, the grid and selectIdx stay as they were, while
                    // type has already changed.
                    if (it == 0) {
                        if (payWays[0].vip_prices != null && payWays[0].vip_prices.isNotEmpty()){
                            // Resets the selection so an index from the other tier's list does not
                            // carry over.
                            viewModel.selectIdx.value = 0
                            gv_member.numColumns = 3
                            memberAdapter =  SubscribeMemberAdapter2(this,R.layout.item_subscribe_member2,viewModel,
                                1)
                            gv_member.adapter = memberAdapter
                        }
                    }else{
                        if (payWays[0].super_vip_prices != null && payWays[0].super_vip_prices.isNotEmpty())
                        {
                            viewModel.selectIdx.value = 0
                            gv_member.numColumns = 2
                            memberAdapter =  SubscribeMemberAdapter2(this,R.layout.item_subscribe_member2,viewModel,2)
                            gv_member.adapter = memberAdapter
                        }

                    }
                }
            }
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // This back-button id comes from a different module's R class.
            com.evnolio.chatlite.R.id.header_img_btn_back -> finish()
            R.id.iv_switch ->
                manager?.startCycle()
            R.id.tv_subscribe ->
            if (null != viewModel.payWays.value)
            {
                // type and selectIdx are unwrapped with !!, so both must be set before the button
                // is tapped with payWays loaded.
                DialogFragmentHelper.showDialogFragment(
                    supportFragmentManager,
                    RechargeMemberDialogFragment.newInstance(
                        viewModel.type.value!!,
                        viewModel.selectIdx.value!!,
                        viewModel.payWays.value!!
                    )
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        googlePayUtil = GooglePayUtil2(this)
        DataBindingUtil.setContentView<ActivityPmsubscribeMember2Binding>(this, R.layout.activity_pmsubscribe_member2)
            .apply {
                lifecycleOwner = this@LCSubscribeMemberActivity2
                viewModel = this@LCSubscribeMemberActivity2.viewModel
            }
        // Both extras default to 0 when the intent lacks them.
        viewModel.orderFromType=intent.getIntExtra("order_from_type",0)
        viewModel.anchorId =intent.getIntExtra("anchorId",0)
        googlePayUtil?.setAnchorId(viewModel.anchorId)
        googlePayUtil?.initParams(viewModel.orderFromType,true,"inapp")
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        googlePayUtil?.destroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen returns to the foreground, not just once.
        googlePayUtil?.connectQueryCache()
    }
    class BannerAdapter : BaseQuickAdapter<Int, BaseDataBindingHolder<ItemVipCardBannerBinding>>(R.layout.item_vip_card_banner) {
        override fun convert(holder: BaseDataBindingHolder<ItemVipCardBannerBinding>, item: Int) {
            // Both cards bind the same user's nickname and avatar and differ only in type;
            // ic_head_male is passed as the fallback image.
            holder.dataBinding?.type =  item
            holder.dataBinding?.tvNickname?.text = AppUser.getInstance().user.nickName
            GlideUtil.loadCircleImage(holder.dataBinding?.ivHead, AppUser.getInstance().user.head_image,R.drawable.ic_head_male)
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context?,orderType:Int=23,anchorId:Int?=0) {
            val starter = Intent(context, LCSubscribeMemberActivity2::class.java)
            starter.putExtra("order_from_type", orderType)
            starter.putExtra("anchorId", anchorId)
            context?.startActivity(starter)
        }
    }
}
