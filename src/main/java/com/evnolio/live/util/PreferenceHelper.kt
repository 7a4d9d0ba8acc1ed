package com.evnolio.live.util

import android.content.Context
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.Session

class PreferenceHelper private constructor() {
    private val prefs get() = PMLokApp.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Whether the privacy dialog has been accepted. */
    fun getHasShowPrivacy(): Boolean = prefs.getBoolean("has_show_privacy", false)

    fun setHasShowPrivacy(v: Boolean) = prefs.edit().putBoolean("has_show_privacy", v).apply()

    /** True unless push/verify.php says the app is under review. */
    fun saveVerify(v: Boolean) = prefs.edit().putBoolean("verify", v).apply()

    fun hasVerify(): Boolean = prefs.getBoolean("verify", true)

    fun saveDefaultTab(v: Int) = prefs.edit().putInt("default_tab", v).apply()

    fun saveBottomDefaultTab(v: Int) = prefs.edit().putInt("bottom_default_tab", v).apply()

    fun saveHomeDynamicSwitch(v: Boolean) = prefs.edit().putBoolean("home_dynamic_switch", v).apply()

    fun saveShowPhoneLogin(v: Int) = prefs.edit().putInt("show_phone_login", v).apply()

    fun saveMatchSwitch(v: Int) = prefs.edit().putInt("match_switch", v).apply()

    fun getMatchSwitch(): Int = prefs.getInt("match_switch", 0)

    /** Seconds of the new user's free call. */
    val freeVideoTime: Int get() = prefs.getInt("free_video_time", 0)

    /** Where the anchor's recorded video (FVManager) was fetched from. */
    val remoteFakeVideoPath: String? get() = prefs.getString("remote_fake_video_path", null)

    /** The invite share of the session reply. */
    val shareTitle: String? get() = Session.Intance.share.title
    val shareDesc: String? get() = Session.Intance.share.desc
    val shareUrl: String? get() = Session.Intance.share.url
    /** Gold to see a contact (phone, WhatsApp, Twitter, Facebook), as the user config names it. */
    val phoneGiftCount: Int get() = PMLokApp.getInstance().userConfigManager.getContactPrice("phone")

    fun getWAGiftCount(): Int = PMLokApp.getInstance().userConfigManager.getContactPrice("whatsapp")

    val twitterGiftCount: Int get() = PMLokApp.getInstance().userConfigManager.getContactPrice("twitter")

    val facebookGiftCount: Int get() = PMLokApp.getInstance().userConfigManager.getContactPrice("facebook")

    /** 1 when a user who signed up under the forced-VIP rule is sent to the call screen, which asks for VIP. */
    fun getCallForceVip(): Int = PMLokApp.getInstance().userConfigManager.getCallForceVip()

    companion object {
        private var instance: PreferenceHelper? = null

        @Synchronized
        fun getInstance(): PreferenceHelper {
            if (instance == null) instance = PreferenceHelper()
            return instance!!
        }
    }
}
