/*
 * Bottom dialog that lists the payment methods offering prices for the chosen membership tier and
 * starts a purchase with the one the user taps. onCreate reads the arguments packed by
 * newInstance, and initView filters the list by payWayType and binds it to PayWayAdapter. Tapping
 * a row stores it in selectedPayWay and asks the view model for the current subscription. The
 * LiveData observer then calls startPayment, which takes the price at position and either calls
 * the host activity's googlePayUtil or PayUtil, then dismisses.
 */
package com.evnolio.live.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.evnolio.live.R
import com.evnolio.live.activity.LCSubscribeMemberActivity2
import com.evnolio.live.bean.Consume
import com.evnolio.live.bean.MySubscription
import com.evnolio.live.bean.PayWayBean
import com.evnolio.live.databinding.ItemMemberPayWayBinding
import com.evnolio.live.fragment.BaseDialogFragment
import com.evnolio.live.util.GlideUtil
import com.evnolio.live.util.PayUtil
import com.evnolio.live.viewModel.RechargeMemberViewModel

class RechargeMemberDialogFragment : BaseDialogFragment() {
    private var payWayList: ArrayList<PayWayBean>? = null
    /**
     * 0 selects vip_prices and any other value selects super_vip_prices, both when filtering rows
     * and when looking up the price.
     */
    private var payWayType = 0
    /**
     * Index into the tapped method's price list; the same index is used whichever method is
     * tapped.
     */
    private var position = 0

    private val viewModel: RechargeMemberViewModel by lazy {
        ViewModelProvider(this).get(RechargeMemberViewModel::class.java)
    }
    private var selectedPayWay: PayWayBean? = null
    private var selectedConsume: Consume? = null
    override val layoutId get() = R.layout.fragment_recharge_member_dialog
    override fun getWindowAnimations() = R.style.dialog_fast_pay
    override val isOutsideTouchable get() = false
    override fun getGravity() = Gravity.BOTTOM
    /**
     * Holds only the methods whose price list for the current tier is non-empty. For example, with
     * payWayType 1 a method that has vip_prices but empty super_vip_prices is left out.
     */
    private var visiblePayWayList = ArrayList<PayWayBean>()
    override fun initView(savedInstanceState: Bundle?) {
        // 只显示有数据的支付方式列表
        if (payWayList != null && payWayList!!.size > 0) {
            for (bean in payWayList!!) {
                if (payWayType == 0) {
                    if (null != bean?.vip_prices && bean.vip_prices.size > 0) {
                        visiblePayWayList.add(bean)
                    }
                } else {
                    if (null != bean?.super_vip_prices && bean.super_vip_prices.size > 0) {
                        visiblePayWayList.add(bean)
                    }
                }
            }
            val adapter = PayWayAdapter()
            adapter.addData(visiblePayWayList)
            val rcvPayWay: RecyclerView = view!!.findViewById(R.id.rcv_pay_way)
            rcvPayWay.adapter = adapter
        }
        view!!.findViewById<ImageView>(R.id.iv_close).setOnClickListener(this::onCloseClick)
        // LiveData delivers any value it already holds to a new observer at once. startPayment
        // then returns early because no method has been selected yet.
        viewModel.getMySubscription().observe(viewLifecycleOwner, ::onSubscriptionChanged)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            @Suppress("UNCHECKED_CAST")
            payWayList = arguments!!.getSerializable(ARG_PAY_WAY) as ArrayList<PayWayBean>?
            payWayType = arguments!!.getInt(ARG_TYPE, 0)
            position = arguments!!.getInt(ARG_POSITION, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        // The window exists by onResume, so here it is stretched to full width, with height
        // following the content.
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    private fun onCloseClick(v: View) {
        dismiss()
    }

    /**
     * The emitted value is not used here; for the pay_type 4 path, startPayment reads the view
     * model's current value again.
     */
    private fun onSubscriptionChanged(sub: MySubscription?) {
        startPayment()
    }

    private fun startPayment() {
        // Any exception is printed and dismiss is skipped, so the dialog stays open. This includes
        // a position past the end of the price list or a host that is not
        // LCSubscribeMemberActivity2.
        try {
            if (null == selectedPayWay) {
                return
            }
            selectedConsume = when (payWayType) {
                0 -> selectedPayWay!!.vip_prices[position]
                else -> selectedPayWay!!.super_vip_prices[position]
            }
            val payActivity = activity as LCSubscribeMemberActivity2
            val googlePayUtil = payActivity.googlePayUtil
            // 处理谷歌支付
            if (selectedPayWay!!.pay_type == 4) {
                // 获取上一次订阅的商品ID
                val sub = viewModel.getMySubscription().value
                // Both values are null when no subscription is loaded. They are set on
                // googlePayUtil before buy is called, and the mode falls back to 1.
                val oldSkuId = sub?.subscription?.productId
                val prorationMode = sub?.subscriptionSetting?.replaceSkusProrationMode
                googlePayUtil?.oldSkuId = oldSkuId
                googlePayUtil?.prorationMode = prorationMode ?: 1
                when (selectedPayWay!!.pay_type) {
                    4 -> (activity as LCSubscribeMemberActivity2).googlePayUtil?.buy(
                        selectedConsume!!.product_id, selectedConsume!!.consume_type
                    )
                }
            } else {
                // Every pay_type other than 4 goes through PayUtil. Order source and anchor ID
                // fall back to 0 when the host has no googlePayUtil.
                PayUtil.getPayUrl(
                    context,
                    selectedConsume!!.consume_type,
                    selectedPayWay!!.pay_type,
                    googlePayUtil?.order_from_type ?: 0,
                    googlePayUtil?.anchorId ?: 0,
                    false
                )
            }
            dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Adapter
    inner class PayWayAdapter :
        BaseQuickAdapter<PayWayBean, BaseDataBindingHolder<ItemMemberPayWayBinding>>(R.layout.item_member_pay_way) {
        override fun convert(
            holder: BaseDataBindingHolder<ItemMemberPayWayBinding>,
            item: PayWayBean
        ) {
            holder.dataBinding?.data = item
            GlideUtil.loadImage(holder.dataBinding?.ivPayIcon, item.pay_icon)
            // 先隐藏所有支付辅助信息
            holder.dataBinding?.llPayermax?.visibility = View.GONE
            holder.dataBinding?.llPayplus?.visibility = View.GONE
            holder.dataBinding?.llPayssion?.visibility = View.GONE
            // 根据描述显示对应的支付信息
            if (item.desc.contains("payermax")) {
                holder.dataBinding?.llPayermax?.visibility = View.VISIBLE
            }
            if (item.desc.contains("payssion")) {
                holder.dataBinding?.llPayssion?.visibility = View.VISIBLE
            }
            if (item.desc.contains("payplus")) {
                holder.dataBinding?.llPayplus?.visibility = View.VISIBLE
            }
            holder.dataBinding?.root?.setOnClickListener {
                onPayWayClick(this@RechargeMemberDialogFragment, item, it)
            }
        }

        private fun onPayWayClick(
            dialog: RechargeMemberDialogFragment,
            item: PayWayBean,
            view: View
        ) {
            dialog.selectedPayWay = item
            // The tier is sent as payWayType + 1, so 0 becomes 1 and 1 becomes 2. Payment starts
            // only when the answer reaches the observer.
            dialog.viewModel.requestMySubscription(dialog.payWayType + 1)
        }
    }

    companion object {
        private const val ARG_TYPE = "arg_type"
        private const val ARG_POSITION = "arg_position"
        private const val ARG_PAY_WAY = "arg_pay_way"

        @JvmStatic
        fun newInstance(
            type: Int, position: Int, payWayList: java.util.ArrayList<PayWayBean>?
        ): RechargeMemberDialogFragment {
            val fragment = RechargeMemberDialogFragment()
            val args = Bundle()
            args.putInt(ARG_TYPE, type)
            args.putInt(ARG_POSITION, position)
            args.putSerializable(ARG_PAY_WAY, payWayList)
            fragment.setArguments(args)
            return fragment
        }
    }
}
