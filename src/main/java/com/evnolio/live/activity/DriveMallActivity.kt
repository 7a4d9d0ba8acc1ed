/*
 * Shows a grid of drives loaded through LCDriveMallViewModel and lets the user buy one, ask
 * another user for one, or send one as a gift, each after a confirmation dialog. onCreate binds
 * the layout to the view model, and three of its LiveData streams drive the screen: datas updates
 * the grid, openGoldRecharge shows a low-balance tip, and showBuyAnim starts a fly-to animation. A
 * grid tap only stores the index in selectPosition. The buy, ask and give handlers later read
 * curSel and the item's curPriceIdx to choose the price tier sent with each request. A
 * MountAnimFragment plays previews, and one shared SVGAParser is asked to decode each listed
 * item's dynamic animation as lists arrive.
 */
package com.evnolio.live.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.BounceInterpolator
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.PopupWindowCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.handmark.pulltorefresh.library.PullToRefreshGridView
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.adatper.DriveMallAdapter
import com.evnolio.live.bean.DriveMall
import com.evnolio.live.bean.FollowUser
import com.evnolio.live.bean.MallSendList
import com.evnolio.live.databinding.ActivityDriveMallBinding
import com.evnolio.live.fragment.AskDriveDialog
import com.evnolio.live.fragment.DriveMallDialog
import com.evnolio.live.fragment.InsufficientBalanceFragment
import com.evnolio.live.fragment.MountAnimFragment
import com.evnolio.live.fragment.MyDriveHelp
import com.evnolio.live.fragment.SendDriveDialog
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.DialogFragmentHelper
import com.evnolio.live.util.GlideUtil
import com.evnolio.live.widget.SelectDaysWindow
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import java.net.URL

class DriveMallActivity : BaseActivity() {
    /**
     * Obtained through ViewModelProvider in onCreate, so it outlives configuration changes; the
     * null checks below cover any use before that.
     */
    private var viewModel:LCDriveMallViewModel? = null
    private var binding:ActivityDriveMallBinding? = null
    /**
     * Built on the first datas emission in updateGrid and only updated after that.
     */
    private var adapter: DriveMallAdapter? = null
    /**
     * One popup shared by every grid item; its list and item are replaced before each showing.
     */
    private var daysWindow:SelectDaysWindow? = null
    private var mountFragment:MountAnimFragment? = null
    /**
     * Shared by every preloadSvga call.
     */
    private var svgaParser: SVGAParser? = null

    private fun addMountFragment() {
        val fragmentManager = supportFragmentManager
        // a recreated screen keeps the restored player
        mountFragment = fragmentManager.findFragmentByTag(MountAnimFragment::class.java.name) as MountAnimFragment?
        if (mountFragment != null) return
        // Reached only when no fragment with this tag exists yet.
        val fragmentTransaction = fragmentManager.beginTransaction()
        mountFragment = MountAnimFragment.newInstance()
        // The class-name tag is the same one looked up above, so a second call finds this instance
        // instead of adding another.
        fragmentTransaction.add(R.id.fMount, mountFragment!!, MountAnimFragment::class.java.name)
        // commitAllowingStateLoss lets the add go through even after state has been saved, at the
        // cost that the add is not recorded in that saved state.
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Only the position is kept; updateGrid resets it to -1 when page 1 loads.
     */
    private fun onGridItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        viewModel?.selectPosition = position
    }

    fun onClick(v: View?) {
        // A null view or an id not listed here does nothing.
        when (v?.id) {
            com.evnolio.chatlite.R.id.tvMyDrive, R.id.vMyDrive2 -> LCMyDrivesActivity.start(this)
            R.id.vGoldRecharge -> LCMembershipActivity2.start(this, 54, 0)
            R.id.tv_buy -> {
                // Buying needs a selected drive; without one only a toast appears.
                if (viewModel == null || !viewModel!!.isSelected) {
                    ApplicationUtil.showToast(this, R.string.hint_sel_drive)
                    return
                }
                val lst = viewModel?.datas?.value
                // A null or empty list skips the dialog silently.
                if (!lst.isNullOrEmpty()) {
                    val driveMall = lst[viewModel!!.curSel]
                    // price stays 0 when the item, its price list or the chosen tier is null, so
                    // the title then reads 0.
                    var price = 0L
                    if (driveMall != null) {
                        val priceList = driveMall.price
                        if (priceList != null) {
                            val item = priceList[driveMall.curPriceIdx]
                            if (item != null) {
                                price = item.price
                            }
                        }
                    }
                    // The first argument is an img tag whose src is the coin drawable's resource
                    // id; the second is the price as text.
                    val title = getString(R.string.buy_drive_title,"<img src='${R.drawable.ic_coin}' />",price.toString())
                    val frag = DriveMallDialog.newInstance(title,getString(R.string.buy_drive_title2)
                    ){
                        // Only a confirm (true) acts. The list and curSel are read again here, at
                        // confirm time, so the purchase uses whatever is selected when the user
                        // confirms; id and days go through as null if any lookup fails.
                        if(it){
                            val ls = viewModel?.datas?.value
                            var curMall:DriveMall? = null
                            if(viewModel != null && ls != null){
                                curMall = ls[viewModel!!.curSel]
                            }
                            viewModel?.purchase(this,curMall?.id,curMall?.price?.get(curMall.curPriceIdx)?.days)
                        }
                    }
                    DialogFragmentHelper.showDialogFragment(supportFragmentManager, frag)
                }
            }
            R.id.tv_want->{
                if (viewModel == null || !viewModel!!.isSelected) {
                    ApplicationUtil.showToast(this, R.string.hint_sel_drive)
                    return
                }
                // The dialog hands back a chosen user as it. The ask request pairs that user's id
                // with the current item's id and its selected tier's days, with curSel falling
                // back to 0 when null, and the dialog is then closed by its class-name tag.
                val frag = AskDriveDialog.newInstance {
                    val lst = viewModel?.datas?.value
                    if(!lst.isNullOrEmpty()){
                        val driveMall = lst[viewModel?.curSel ?:0]
                        val priceList = driveMall.price
                        val item = priceList?.get(driveMall.curPriceIdx)
                        viewModel?.requestAsk(this, it?.id, driveMall.id, item?.days)
                        DialogFragmentHelper.closeDialog(supportFragmentManager, AskDriveDialog::class.java.name)
                    }
                }
                DialogFragmentHelper.showDialogFragment(supportFragmentManager, frag)
            }
            R.id.tv_give->{
                // Only whether the unread count is above 0 reaches the dialog; a missing value
                // counts as 0.
                val unread = viewModel?.send_unread?.value?:0
                // The callback can get a single user, a multi entry, or both, and each one present
                // opens its own confirmation.
                val frag = SendDriveDialog.newInstance(unread > 0,{ user: FollowUser?, multi:MallSendList?->
                    if(user != null){
                        // This selection check guards only the user path; the multi path carries
                        // its own mall id, price and days.
                        if (viewModel == null || !viewModel!!.isSelected) {
                            ApplicationUtil.showToast(this, R.string.hint_sel_drive)
                            return@newInstance
                        }
                        val lst = viewModel?.datas?.value
                        if(lst.isNullOrEmpty()){
                            return@newInstance
                        }
                        val driveMall = lst[viewModel?.curSel?:0]
                        val price = driveMall.price?.get(driveMall.curPriceIdx)
                        val singlePrice = price?.price?:0L
                        val title = getString(R.string.send_drive_title,driveMall.name,user.nickname)
                        val des = getString(R.string.send_drive_title2,"<img src='${R.drawable.ic_coin}' />",singlePrice.toString())
                        // sendId is null on this path.
                        showSendDriveDialog(title,des,user.id,driveMall?.id,null,price?.days)
                    }
                    multi?.let {
                        val title = getString(R.string.send_drive_title,multi.name,multi.nickname)
                        val des = getString(R.string.send_drive_title2,"<img src='${R.drawable.ic_coin}' />",multi.price)
                        // When is_initiative is 1 the entry's id is not passed; otherwise it goes
                        // as sendId.
                        if(multi.is_initiative == 1){
                            showSendDriveDialog(title,des,multi.user_id,multi.mall_id,null,multi.days)
                        }
                        else {
                            showSendDriveDialog(title, des, multi.user_id, multi.mall_id,multi.id, multi.days)
                        }
                    }
                },{
                   // The second callback refreshes the unread count.
                   viewModel?.requestUnread(this)
                })

                DialogFragmentHelper.showDialogFragment(supportFragmentManager, frag)


            }
            com.evnolio.chatlite.R.id.header_img_btn_back ->finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this,R.layout.activity_drive_mall)
        viewModel = ViewModelProvider(this)[LCDriveMallViewModel::class.java]
        binding?.viewModel = viewModel
        binding?.lifecycleOwner = this
        // Both are set before reload() is called below.
        viewModel?.requestUrl = "/app/mall/list.php"
        viewModel?.clz = DriveMall::class.java
        svgaParser = SVGAParser(this)
        daysWindow = SelectDaysWindow(this)
        val gv = findViewById<PullToRefreshGridView>(R.id.gvDrive)
        gv.setOnItemClickListener { parent, view, position, id -> onGridItemClick(parent, view, position, id) }


        // Fills the shared popup with the tapped item's price tiers and drops it 1dp below the
        // anchor, shifted 45dp left in RTL layouts. A null anchor or popup shows nothing.
        val onPriceSelectedClick:(Int,View?) -> Unit = { position,anchor:View? ->
            if(anchor != null && daysWindow != null){
                daysWindow?.lst = adapter?.data?.get(position)?.price
                daysWindow?.driveMall = adapter?.data?.get(position)
                val x = if(ApplicationUtil.isRTL())ApplicationUtil.dip2px(-45f) else 0
                PopupWindowCompat.showAsDropDown(daysWindow!!,anchor,x,ApplicationUtil.dip2px(1f),Gravity.NO_GRAVITY)
            }

        }
        // position is unused. A null mall, or a mountFragment not yet set, leads to no preview.
        val onPreviewClick : (Int,DriveMall?) -> Unit = {position,mall ->
            if(mall != null){
                mountFragment?.addPreview(mall)
            }
        }

        viewModel?.openGoldRecharge?.observe(this){
            showNoMoneyTip(it)
        }
        viewModel?.datas?.observe(this){
            updateGrid(onPriceSelectedClick,onPreviewClick, it)
        }

        viewModel?.showBuyAnim?.observe(this){
            playBuyAnim(it)
        }
        viewModel?.reload()
        addMountFragment()
        // The flag is read as true when unset and is written false before the help dialog shows,
        // so the dialog appears at most once per settings store.
        if(AppUser.getInstance().settings.getBoolean("IS_FIRST_OPEN_MOUNT",true)){
            AppUser.getInstance().settings.edit().putBoolean("IS_FIRST_OPEN_MOUNT",false).apply()
            val helpFrag = MyDriveHelp.newInstance()
            DialogFragmentHelper.showDialogFragment(supportFragmentManager,helpFrag)

        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the give dialog's unread flag reflects the latest count.
        viewModel?.requestUnread(this)
    }


    private fun showNoMoneyTip(show:Boolean){
        // Users whose sex field equals 2 never see the tip.
        if(AppUser.getInstance().user.sex == 2)return
        if(show){
            val tip = getString(R.string.no_money_tip)
            val frag = InsufficientBalanceFragment.newInstance(tip, 0, 0, 54, 0)
            DialogFragmentHelper.showDialogFragment(supportFragmentManager,frag)
        }
    }
    /**
     * Adds a temporary ImageView to clRoot, loads url into it, animates it from ivTestAnim's place
     * toward tvMyDrive, and removes it when the fade ends.
     */
    private fun flyToMyDrive(url:String){
        val iv = ImageView(this)
        findViewById<ConstraintLayout>(R.id.clRoot).addView(iv)
        GlideUtil.loadImage(iv,url)
        val params = findViewById<ImageView>(R.id.ivTestAnim).layoutParams
        // iv is given the same LayoutParams instance as ivTestAnim, so it takes that view's size
        // and constraints and starts over it.
        iv.layoutParams = findViewById<ImageView>(R.id.ivTestAnim).layoutParams
        iv.scaleType = ImageView.ScaleType.FIT_CENTER
        iv.requestLayout()
        val startLocation = IntArray(2)
        findViewById<ImageView>(R.id.ivTestAnim).getLocationInWindow(startLocation)
        val targetLocation = IntArray(2)
        findViewById<TextView>(R.id.tvMyDrive).getLocationInWindow(targetLocation)

        //创建缩放动画
        val scaleXAnim = ObjectAnimator.ofFloat(iv, "scaleX", 0f,1f)
        scaleXAnim.duration = 300
        scaleXAnim.interpolator = BounceInterpolator()
        val scaleYAnim = ObjectAnimator.ofFloat(iv, "scaleY", 0f,1f)
        scaleYAnim.duration = 300
        scaleYAnim.interpolator = BounceInterpolator()

        // The offset aligns the icon's centre with tvMyDrive's centre, for example target x 600,
        // start x 100, width 200, label width 120: 600 − 100 − 100 + 60 = 460.
        val offsetX = targetLocation[0].toFloat() - startLocation[0] - params.width/2 + findViewById<TextView>(R.id.tvMyDrive).width/2
        val offsetY = targetLocation[1].toFloat() - startLocation[1] - params.height/2 + findViewById<TextView>(R.id.tvMyDrive).height/2
        //创建平移动画
        val transXAnim = ObjectAnimator.ofFloat(iv, "translationX", 0f,offsetX)
        val transYAnim = ObjectAnimator.ofFloat(iv, "translationY", 0f,offsetY)
        val alphaAnim = ObjectAnimator.ofFloat(iv, "alpha",1f,0.3f)
        //创建旋转动画
        val rotateAnim = ObjectAnimator.ofFloat(iv, "rotation", 0f, 360f*2)
        // setDuration(1000) on the set below applies to every child animator, so each phase here
        // runs 1000 ms.
        rotateAnim.repeatCount = ObjectAnimator.INFINITE
        rotateAnim.duration = 100
        //创建缩放动画
        val scaleXAnim2 = ObjectAnimator.ofFloat(iv, "scaleX", 1f,0.5f)
        val scaleYAnim2 = ObjectAnimator.ofFloat(iv, "scaleY", 1f,0.5f)

        //创建动画集合
        val animatorSet = AnimatorSet()
        animatorSet.duration = 1000
        // The scale-in runs first. Translation, fade, spin and shrink then start together, all
        // keyed to transXAnim.
        animatorSet.play(scaleXAnim).with(scaleYAnim).before(transXAnim)
        animatorSet.play(transXAnim).with(transYAnim)
        animatorSet.play(transXAnim).with(alphaAnim)
        animatorSet.play(transXAnim).with(rotateAnim)
        //增加缩小，如果需要变透明，则将alpha设置为0即可
        animatorSet.play(transXAnim).with(scaleXAnim2)
        animatorSet.play(transXAnim).with(scaleYAnim2)
        // The listener sits on alpha because it ends with the second phase, while the spin never
        // ends on its own.
        alphaAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
            }
            override fun onAnimationEnd(animation: Animator?) {
                // the spin repeats without end: it stops with the set once the icon has faded
                animatorSet.cancel()
                findViewById<ConstraintLayout>(R.id.clRoot).removeView(iv)
            }
            override fun onAnimationCancel(animation: Animator?) {
            }
            override fun onAnimationRepeat(animation: Animator?) {
            }

        })
        animatorSet.setDuration(1000)
        animatorSet.start()

    }

    private fun updateGrid(onPriceSelectedClick:(Int,View?) -> Unit,onPreviewClick : (Int,DriveMall?) -> Unit,list:MutableList<DriveMall>?){
        // Loading page 1 clears the old selection.
        if(viewModel?.curPageIdex?.value == 1){
            viewModel?.selectPosition = -1
        }
        if(adapter == null){
            // The adapter's first data is read from the view model, not from list; later emissions
            // go through updateData.
            adapter = DriveMallAdapter(
                this,
                viewModel?.datas?.value,
                onPriceSelectedClick,onPreviewClick
            )
            val gv = findViewById<PullToRefreshGridView>(R.id.gvDrive)
            gv.setAdapter(adapter)
        }
        else{
            adapter?.updateData(list)

        }
        // Each item in the emitted list is sent to preloadSvga.
        list?.forEach {
            preloadSvga(it.dynamic_url)
        }
    }

    private fun playBuyAnim(id:String?){
        // An id with no matching drive plays nothing.
        val driveMall = viewModel?.getDriveMall(id)
        driveMall?.let {
            flyToMyDrive(it.preview_url)
        }
    }

    private fun preloadSvga(url:String){
        // A malformed url makes the URL constructor throw before the parser is reached. The
        // decoded entity is not kept here, and decode errors are only logged.
        svgaParser?.decodeFromURL(URL(url), object : SVGAParser.ParseCompletion {
            override fun onComplete(videoItem: SVGAVideoEntity) {
            }
            override fun onError() {
                Log.e("DriveMallActivity","svga 加载错误: $url")
            }
        })
    }

    private fun showSendDriveDialog(title: String, subtitle: String, userId: String?,mallId:String?,sendId:String?,days:String?){
        // The send request goes out only on confirm.
        val dialog = DriveMallDialog.newInstance(title,subtitle){
            if(it){
                viewModel?.requestSend(this, userId,mallId,sendId,days)
            }
        }
        DialogFragmentHelper.showDialogFragment(supportFragmentManager,dialog)

    }

    companion object{
        /**
         * A null ctx starts nothing.
         */
        fun start(ctx: Context?){
            val intent = Intent(ctx,DriveMallActivity::class.java)
            ctx?.startActivity(intent)
        }
    }

}
