/*
 * Shows the user's owned drives in a pull-to-refresh list, backed by a data-bound
 * LCMyDrivesViewModel. The view model's request path and item class are set before the reload at
 * the end of onCreate. Two LiveData streams are observed. openGoldRecharge can show an
 * insufficient-balance dialog. datas creates the list adapter on its first emission and updates it
 * afterwards. The adapter receives two callbacks: one toggles a drive's use through requestUse,
 * and the other asks for confirmation and then calls purchase.
 */
package com.evnolio.live.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider

import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.adatper.MyDriveAdapter
import com.evnolio.live.bean.MyDrive
import com.evnolio.live.databinding.ActivityMyDrivesBinding
import com.evnolio.live.fragment.DriveMallDialog
import com.evnolio.live.fragment.InsufficientBalanceFragment
import com.evnolio.live.fragment.MyDriveHelp
import com.evnolio.live.util.DialogFragmentHelper

class LCMyDrivesActivity : BaseActivity() {
    private var viewModel: LCMyDrivesViewModel? = null
    private var adapter: MyDriveAdapter? = null

    companion object {
        fun start(ctx: Context?) {
            val intent = Intent(ctx, LCMyDrivesActivity::class.java)
            ctx?.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = DataBindingUtil.setContentView<ActivityMyDrivesBinding>(
            this, R.layout.activity_my_drives
        )
        binding.lifecycleOwner = this
        viewModel = ViewModelProvider(this).get(LCMyDrivesViewModel::class.java)
        binding.viewModel = viewModel
        // These two settings are assigned ahead of the reload call below.
        viewModel?.requestUrl = "/app/mall/user_goods.php"
        viewModel?.clz = MyDrive::class.java
        viewModel?.openGoldRecharge
            ?.observe(this) { open ->
                if (AppUser.getInstance().user.sex == 2) {
                    return@observe
                }
                if (open) {
                    val description: String =
                        getString(R.string.no_money_tip)
                    val dialog = InsufficientBalanceFragment.newInstance(
                        description, 0, 0,
                        54, 0
                    )
                    DialogFragmentHelper.showDialogFragment(
                        this@LCMyDrivesActivity.supportFragmentManager,
                        dialog
                    )
                }
            }

        val buyDrive = { drive: MyDrive? ->
            if (drive != null) {
                // The message embeds an img tag whose src is the coin drawable's resource id,
                // followed by the drive's price.
                val msg = getString(
                    R.string.buy_drive_title,
                    "<img src='${R.drawable.ic_coin}' />", drive.price
                )
                val drivDialog = DriveMallDialog.newInstance(
                    msg, getString(R.string.buy_drive_title2)
                ) { isBuyNow ->
                    if (isBuyNow) {
                        viewModel?.purchase(
                            this@LCMyDrivesActivity, drive.mall_id, drive.days
                        )
                    }
                }
                DialogFragmentHelper.showDialogFragment(
                    this@LCMyDrivesActivity.supportFragmentManager, drivDialog
                )
            }
        }
        // true is sent as "1" and false as "0"; a null drive or one without an id sends nothing.
        val useDrive = { status: Boolean, drive: MyDrive? ->
            val type = if (status) "1" else "0"
            if (drive != null && drive.id != null) {
                viewModel?.requestUse(
                    this@LCMyDrivesActivity, drive.id, type
                )
            }
        }

        // The first emission creates and attaches the adapter with both callbacks. Later emissions
        // reuse it through updateData.
        viewModel?.datas?.observe(this) { myDrives ->
            if (adapter == null) {
                adapter = MyDriveAdapter(
                    this@LCMyDrivesActivity, myDrives,
                    useDrive, buyDrive
                )
                findViewById<PullToRefreshListView>(R.id.lvDrive)
                    .setAdapter(adapter)
            } else {
                adapter?.updateData(myDrives)
            }
        }

        viewModel?.reload()
    }

    /**
     * The back button closes the screen and the help icon opens the MyDriveHelp dialog; a null
     * view or any other id does nothing.
     */
    fun onClick(v: View?) {
        val id = v?.id
        if (id != null
            && id == com.evnolio.chatlite.R.id.header_img_btn_back
        ) {
            finish()
        } else if (id != null
            && id == com.evnolio.chatlite.R.id.ivHelp
        ) {
            val dialog = MyDriveHelp.newInstance()
            DialogFragmentHelper.showDialogFragment(supportFragmentManager, dialog)
        }
    }
}
