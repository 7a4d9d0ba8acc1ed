/*
 * Shows a bottom-anchored dialog listing payment methods, built from the position and list passed
 * to newInstance. onCreate reads those arguments. initView keeps only methods with at least one
 * gold price and hands them to PayWayAdapter. Tapping a row takes that method's gold price at the
 * stored position. It then either starts Google Play billing through the host activity's
 * GooglePayUtil2 or requests a payment URL through PayUtil, and closes the dialog. onResume
 * stretches the window to full screen width.
 */
package com.evnolio.live.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.evnolio.live.R
import com.evnolio.live.activity.LCMembershipActivity2
import com.evnolio.live.bean.Consume
import com.evnolio.live.bean.PayWayBean
import com.evnolio.live.databinding.ItemMemberPayWayBinding
import com.evnolio.live.fragment.BaseDialogFragment
import com.evnolio.live.googlepay.GooglePayUtil2
import com.evnolio.live.util.GlideUtil
import com.evnolio.live.util.PayUtil

class RechargeGoldDialogFragment : BaseDialogFragment() {
    override fun getWindowAnimations(): Int {
        return R.style.dialog_fast_pay
    }

    override fun getGravity(): Int {
        return Gravity.BOTTOM
    }

    override val isOutsideTouchable: Boolean
        get() = false
    /**
     * Stays null when no arguments were supplied; the list is then empty and only the close button
     * works.
     */
    private var payWayList: ArrayList<PayWayBean>? = null
    /**
     * The same index is used for every method. For example, position 2 selects the third gold
     * price of whichever method is tapped.
     */
    private var position = 0
    private var selectedPayWay: PayWayBean? = null
    private var selectedConsume: Consume? = null
    private val availablePayWays: ArrayList<PayWayBean> = ArrayList<PayWayBean>()
    override val layoutId: Int
        protected get() = R.layout.fragment_recharge_member_dialog

    override fun initView(savedInstanceState: Bundle?) {
        if (payWayList != null) {
            if (payWayList!!.size > 0) {
                for (bean in payWayList!!) {
                    // A null gold_prices counts as size 0, so methods with a null or empty price
                    // list are left out.
                    if ((bean.gold_prices?.size?:0) > 0) availablePayWays.add(bean)
                }
                val adapter = PayWayAdapter()
                adapter.addData(availablePayWays)
                requireView().findViewById<RecyclerView>(R.id.rcv_pay_way).adapter = adapter
            }
        }
        requireView()
            .findViewById<ImageView>(R.id.iv_close)
            .setOnClickListener(View.OnClickListener { onCloseClick(this@RechargeGoldDialogFragment, it) })
    }

    private fun onCloseClick(dialog: RechargeGoldDialogFragment, view: View) {
        dialog.dismiss()
    }

    inner class PayWayAdapter : BaseQuickAdapter<PayWayBean, BaseDataBindingHolder<ItemMemberPayWayBinding>>(R.layout.item_member_pay_way) {
        override fun convert(
            holder: BaseDataBindingHolder<ItemMemberPayWayBinding>,
            item: PayWayBean,
        ) {
            // All three badge rows are hidden first because holders are recycled; otherwise a row
            // reused from a payermax item would keep its badge.
            holder.dataBinding?.setData(item)
            GlideUtil.loadImage(holder.dataBinding?.ivPayIcon, item.pay_icon)
            holder.dataBinding?.llPayermax?.visibility = View.GONE
            holder.dataBinding?.llPayplus?.visibility = View.GONE
            holder.dataBinding?.llPayssion?.visibility = View.GONE
            // Matching is a case-sensitive substring test, and a desc naming several providers
            // shows several badges.
            if (item.desc.contains("payermax")) {
                holder.dataBinding?.llPayermax?.visibility = View.VISIBLE
            }
            if (item.desc.contains("payssion")) {
                holder.dataBinding?.llPayssion?.visibility = View.VISIBLE
            }
            if (item.desc.contains("payplus")) {
                holder.dataBinding?.llPayplus?.visibility = View.VISIBLE
            }
            // Rebinding replaces the listener, so each click acts on the item currently bound to
            // that row.
            holder.dataBinding?.root?.setOnClickListener(
                View.OnClickListener {
                    onPayWayClick(this@RechargeGoldDialogFragment, item, this, it)
                },
            )
        }

        private fun onPayWayClick(
            dialog: RechargeGoldDialogFragment,
            item: PayWayBean,
            adapter: PayWayAdapter,
            view: View,
        ) {
            // Any failure below is caught and printed, and the dialog then stays open. Causes
            // include a position outside gold_prices, null gold_prices, or a null googlePayUtil
            // on the Google path (a host other than LCMembershipActivity2 has none).
            dialog.selectedPayWay = item
            try {
                if (dialog.selectedPayWay != null) {
                    dialog.selectedConsume = dialog.selectedPayWay!!.gold_prices!![dialog.position]
                    // as? yields null instead of throwing when the host activity is some other
                    // type.
                    val googlePayUtil: GooglePayUtil2? =
                        (dialog.activity as? LCMembershipActivity2)?.googlePayUtil
                    // pay type 4 goes through Google Play billing
                    if (dialog.selectedPayWay!!.pay_type == 4) {
                        googlePayUtil!!.buy(dialog.selectedConsume!!.product_id, dialog.selectedConsume!!.consume_type)
                    } else {
                        // Without a GooglePayUtil2, order_from_type and anchorId fall back to 0.
                        PayUtil.getPayUrl(
                            adapter.context,
                            dialog.selectedConsume!!.consume_type,
                            dialog.selectedPayWay!!.pay_type,
                            googlePayUtil?.order_from_type ?: 0,
                            googlePayUtil?.anchorId ?: 0,
                            false,
                        )
                    }
                    // This is reached only when no exception was thrown above.
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // A missing key gives null here, and getInt below then returns 0.
            payWayList = requireArguments().getSerializable(ARG_PAY_WAY) as ArrayList<PayWayBean>?
            position = requireArguments().getInt(ARG_POSITION)
        }
    }

    override fun onResume() {
        super.onResume()
        // Set content width of dialog
        if (dialog != null && dialog!!.window != null) dialog!!.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    companion object {
        private val ARG_POSITION: String = "arg_position"
        private val ARG_PAY_WAY: String = "arg_pay_way"

        @JvmStatic
        fun newInstance(
            position: Int,
            payWayList: ArrayList<PayWayBean>?,
        ): RechargeGoldDialogFragment {
            val fragment: RechargeGoldDialogFragment = RechargeGoldDialogFragment()
            val args: Bundle = Bundle()
            args.putInt(ARG_POSITION, position)
            // A null list is stored as null and leaves payWayList null in onCreate.
            args.putSerializable(ARG_PAY_WAY, payWayList)
            fragment.arguments = args
            return fragment
        }
    }
}
