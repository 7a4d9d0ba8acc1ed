package com.evnolio.live.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import com.evnolio.live.AppUser
import com.evnolio.live.ChatManager
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.databinding.ActivityMainBinding
import com.evnolio.live.dialog.SignDialog
import com.evnolio.live.util.DialogFragmentHelper

/**
 * The home the app opens after login; it offers the daily sign dialog and a row for each screen nothing else opens.
 */
class MainActivity : BaseActivity() {
    private val viewModel by viewModels<LCHomeViewModel2>()
    @get:JvmName("chatManagerProperty")
    val chatManager = ChatManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DataBindingUtil.setContentView<ActivityMainBinding>(this, R.layout.activity_main)
        binding.viewModel = viewModel
        binding.lifecycleOwner = this
        PMLokApp.getInstance().mainActivity = this
        // one row for each screen that no other screen opens
        binding.tvHelpFeedback.setOnClickListener { LCHelpFeedbackActivity.start(this) }
        binding.tvLanguage.setOnClickListener { LCSwitchLanguageActivity.start(this) }
        binding.tvMembership.setOnClickListener { LCMembershipActivity2.start(this, 0, 0) }
        binding.tvDriveMall.setOnClickListener { DriveMallActivity.start(this) }
        binding.tvProfile.setOnClickListener { startActivity(Intent(this, LCPersonalActivity::class.java)) }
        binding.tvMineVideo.setOnClickListener { startActivity(Intent(this, LCMineVideosActivity::class.java)) }
        binding.tvMyVisitor.setOnClickListener { startActivity(Intent(this, LCAboutVisitorActivity::class.java)) }
        binding.tvEarnPlan.setOnClickListener { startActivity(Intent(this, LCEarnPlanActivity::class.java)) }
        binding.tvBeauty.setOnClickListener { startActivity(Intent(this, LCBeautyActivity::class.java)) }
        binding.tvVideoGroup.setOnClickListener {
            LCVideoCallActivity.start(this, AppUser.getInstance().user.videoPrice.toString())
        }
        if (savedInstanceState == null) {
            DialogFragmentHelper.showDialogFragment(supportFragmentManager, SignDialog())
        }
    }

    fun getChatManager() = chatManager

    /**
     * Called when the user sends a chat message, to take back the chats handed to automatic replies. No chat is
     * handed over in this app, so it does nothing.
     */
    fun cancleTrusteeShip() {}

    override fun onDestroy() {
        if (PMLokApp.getInstance().mainActivity === this) PMLokApp.getInstance().mainActivity = null
        super.onDestroy()
    }

    companion object {
        /** Opens a new home in place of every screen, e.g. after a language change. */
        fun restart(ctx: Context) {
            val intent = Intent(ctx, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ctx.startActivity(intent)
        }
    }
}
