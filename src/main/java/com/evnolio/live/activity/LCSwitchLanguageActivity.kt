/*
 * Lets the user pick one of four app languages and applies it when they tap done. Each radio
 * button's checked listener writes a LanguageType value into the view model's curLanguageIndex.
 * onClick reads that value back when tv_done is tapped, saves it, restarts MainActivity, reloads
 * Cache and closes this screen. onCreate must set the data-binding content view before initView,
 * because initView reaches the header, buttons and radio views through synthetic accessors.
 */
package com.evnolio.live.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.evnolio.live.R
import com.evnolio.live.config.LanguageType
import com.evnolio.live.databinding.ActivitySwitchLanguageBinding
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.ApplicationUtils
import com.evnolio.live.util.Cache
import com.evnolio.live.util.LocalLanguageUtil
import com.evnolio.live.util.StatusBarUtil
import com.evnolio.live.viewModel.SwitchLanguageViewModel
import kotlinx.android.synthetic.main.activity_switch_language.*

class LCSwitchLanguageActivity : BaseActivity() {
    // Holds the pending language choice in curLanguageIndex, which the radio listeners write and
    // onClick reads; it is assigned in onCreate before any listener is attached.
    private lateinit var viewModel: SwitchLanguageViewModel


    // Only a true isChecked writes the value, so when a group unchecks the old button, that call
    // is ignored and the newly checked language stays.
    private fun selectSimplifiedChinese(button: CompoundButton, isChecked:Boolean){
        if(isChecked){
            viewModel.curLanguageIndex.value = LanguageType.ZH.value
        }
    }
    private fun selectEnglish(button: CompoundButton, isChecked:Boolean){
        if(isChecked){
            viewModel.curLanguageIndex.value = LanguageType.EN.value
        }
    }
    private fun selectArabic(button: CompoundButton, isChecked:Boolean){
        if(isChecked){
            viewModel.curLanguageIndex.value = LanguageType.AR.value
        }
    }
    private fun selectTraditionalChinese(button: CompoundButton, isChecked:Boolean){
        if(isChecked){
            viewModel.curLanguageIndex.value = LanguageType.ZHT.value
        }
    }
    private fun initView(){

        // Header height is the status bar height plus dip2px(46f), and the same status bar height
        // becomes its top padding, so its content sits below the status bar inside the taller
        // header.
        var hederParam = (header.layoutParams as ConstraintLayout.LayoutParams)
        hederParam.height = ApplicationUtils.statusBarHeight + ApplicationUtil.dip2px(46f)

        header.setPaddingRelative(0, ApplicationUtils.statusBarHeight, 0, 0)
        header.layoutParams = hederParam

        // tv_done gets a top margin equal to the status bar height so it lines up with the padded
        // header content; its other margins are kept as they were.
        hederParam = (tv_done.layoutParams as ConstraintLayout.LayoutParams)
        hederParam.setMargins(hederParam.leftMargin, ApplicationUtils.statusBarHeight, hederParam.rightMargin, hederParam.bottomMargin)
        tv_done.layoutParams = hederParam
        
        //change listener of every language button
        this.rb1.setOnCheckedChangeListener { button, isChecked -> selectSimplifiedChinese(button, isChecked) }
        // rb1 maps to ZH, rb2 to ZHT, rb3 to EN and rb4 to AR, so the button numbers do not follow
        // the order of the listeners.
        this.rb3.setOnCheckedChangeListener { button, isChecked -> selectEnglish(button, isChecked) }
        this.rb4.setOnCheckedChangeListener { button, isChecked -> selectArabic(button, isChecked) }
        this.rb2.setOnCheckedChangeListener { button, isChecked -> selectTraditionalChinese(button, isChecked) }

        btn_back.setOnClickListener { onBackClick(it) }
        setCustomStatusBar()

    }

    fun onClick(v: View?) {

        when(v?.id){
            //click done bt
            com.evnolio.chatlite.R.id.tv_done ->{
                // If curLanguageIndex was never set, ZH is saved as the fallback.
                LocalLanguageUtil.saveSelectLanguage(this,viewModel.curLanguageIndex.value?: LanguageType.ZH.value)
                // The language is saved before the restart call, and finish then removes this
                // screen.
                MainActivity.restart(this)
                Cache.reloadData()
                finish()
            }
        }
    }
    companion object{
        /**
         * Launches this screen from any Context.
         */
        fun start(ctx:Context){
            ctx.startActivity(Intent(ctx,LCSwitchLanguageActivity::class.java))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting the lifecycle owner lets LiveData in the bound view model refresh the layout.
        val binding = DataBindingUtil.setContentView<ActivitySwitchLanguageBinding>(this, R.layout.activity_switch_language)
        viewModel = ViewModelProvider(this).get(SwitchLanguageViewModel::class.java)
        binding.setViewModel(viewModel)
        binding.setLifecycleOwner(this)
        initView()
    }

    fun setCustomStatusBar(){
        // The immersive status bar is only requested on API levels above KITKAT.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            StatusBarUtil.immersiveStatusBar(this, 0f)
        }
    }
    // Closes the screen without saving, so any selection not confirmed with done is dropped.
    private fun onBackClick(view: View) {

        this.finish()
    }
}
