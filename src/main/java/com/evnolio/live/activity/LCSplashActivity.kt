/*
 * Splash screen that resets login state, starts attribution and install-referrer tracking, shows a
 * privacy dialog once, requests permissions, and then opens a server session that decides which
 * screen comes next. initData starts push verification, the attribution listener and the referrer
 * connection without waiting on any of them. The session request starts only after the permission
 * prompt finishes. It is reached directly when the privacy dialog was already shown, or through
 * onPrivacyCheck on first launch. handleSession retries failures through ServerUrlManager, then
 * stores config, user, preference and session data from the reply.
 */
package com.evnolio.live.activity

import android.os.Build
import android.os.Bundle

import com.android.installreferrer.api.InstallReferrerClient
import com.cj.lib.app.util.AppLog
import com.cj.lib.app.util.AppUtil
import com.cpaleadtrackingsdk.CPAleadTrack
import com.google.gson.Gson
import com.kochava.base.Tracker
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.KcAttribution
import com.evnolio.live.bean.Session
import com.evnolio.live.fragment.PrivacyPolicyFragment
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.ChannelUtil
import com.evnolio.live.util.DialogFragmentHelper
import com.evnolio.live.util.FirstChatGiftManager
import com.evnolio.live.util.LocalLanguageUtil
import com.evnolio.live.util.PreferenceHelper
import com.evnolio.live.util.ServerUrlManager
import com.tbruyelle.rxpermissions3.RxPermissions

import org.json.JSONObject

class LCSplashActivity : BaseActivity(), PrivacyPolicyFragment.OnPrivacyCheckListener {

    /**
     * This starts at 1 and changes only when a verify reply with code 200 contains a data object.
     */
    private var verifyState = 1
    private val rxPermissions: RxPermissions by lazy {
        RxPermissions(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageName = getString(R.string.splash_page)
        LocalLanguageUtil.setApplicationLanguage(this)
        initData()
    }

    private fun initData() {
        // Login is cleared first, so it becomes true again only when the session reply reports
        // result 1.
        AppUser.getInstance().setLogin(false)
        verifyPush()
        FirstChatGiftManager.getInstance().clearList()
        PMLokApp.getInstance().getUserConfigManager().parseLocalConfig(this)

        CPAleadTrack.track(this)
        // Each attribution update from the tracker is passed to saveAttribution.
        Tracker.configure(Tracker.Configuration(this).setAppGuid("YOUR_KOCHAVA_APP_GUID")
            .setAttributionUpdateListener {
                saveAttribution(it)
            })
        initInstallReferrer()//安装referrer_url

        // On first launch the dialog is shown instead; accepting it goes through onPrivacyCheck,
        // which stores the flag so later launches skip the dialog.
        val hasShow = PreferenceHelper.getInstance().getHasShowPrivacy()
        if (hasShow){
            requestPermissions()//申请权限
        }else{
            val dialog = PrivacyPolicyFragment.newInstance()
            dialog.setOnPrivacyCheckListener(this)
            DialogFragmentHelper.showDialogFragment(supportFragmentManager, dialog)
        }

    }

    override fun onPrivacyCheck() {
        PreferenceHelper.getInstance().setHasShowPrivacy(true)
        requestPermissions()//申请权限
    }

    private fun initInstallReferrer() {
        val referrerClient = InstallReferrerClient.newBuilder(this).build()
        referrerClient.startConnection(InstallReferrerListener(referrerClient))
    }

    private fun requestPermissions() {
        rxPermissions.request(
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
        )
            .subscribe { granted: Boolean? ->
                requestSession()
            }
    }

    private fun verifyPush() {
        AppAsyncHttpHelper.httpsGet("/app/push/verify.php", null) { isSuccess, response ->
            AppLog.d("aaa", "VERIFY: $response")
            handleVerify(isSuccess, response)
        }
    }

    private fun handleVerify(isSuccess: Boolean, response: JSONObject?) {
        if (isSuccess && response != null) {
            val code = response.optInt("code")
            if (code == 200) {
                try {
                    val data = response.getJSONObject("data")
                    verifyState = data.optInt("verify", 0)
                    // The stored flag is true only when verify is 0. A missing field also reads as
                    // 0, while verify=1 stores false.
                    PreferenceHelper.getInstance().saveVerify(verifyState == 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun requestSession() {
        val params = AsyncHttpHelper.RequestParams()
        params.put("network_state", "" + AppUtil.getNetWorkType(this))
        params.put("phone_brand", "" + Build.MODEL)
        AppAsyncHttpHelper.httpsGet("/app/user/session.php", params) { isSuccess, response ->
            AppLog.d("aaa", "SESSION:" + response)
            // A null reply becomes an empty object so handleSession can call optInt on it without
            // a null check.
            handleSession(isSuccess, response ?: JSONObject())
        }
    }

    private fun handleSession(isSuccess: Boolean, response: JSONObject) {
        if (!isSuccess) {
            // Trace of the retries: with times 0 or 1 the request is resent and the count raised
            // to 1 or 2. From 2 on, the server URL is switched. If no switch is possible, a remote
            // server list is fetched, and the request is retried only if that fetch reports true.
            val times = ServerUrlManager.getInstance().getConnectTime()
            if (times < 2) {
                requestSession()
                ServerUrlManager.getInstance().setConnectTime(times + 1)
            } else {
                val isChange = ServerUrlManager.getInstance().changeServerUrl()
                if (isChange) {
                    requestSession()
                } else {
                    ServerUrlManager.getInstance().getRemoteServer {
                        if (it) {
                            ServerUrlManager.getInstance().changeServerUrl()
                            requestSession()
                        }
                    }
                }
            }
            return
        }
        val code = response.optInt("code")
        if (code != 200) {
            // When the reply has no "desc", the network error string is shown instead.
            ApplicationUtil.showToast(this, response.optString("desc", getString(R.string.network_err)))
            return
        }
        try {
            val data = response.getJSONObject("data")
            // getJSONObject throws if "login" or "info_config" is missing; the catch below then
            // skips every later step, including navigation.
            val login = data.getJSONObject("login")
            val labelList = data.optJSONArray("evaluate")
            if (labelList != null) {
                val prefEdit = AppUser.getInstance().getSettings().edit()
                prefEdit.putString("label_list", labelList.toString())
                prefEdit.apply()
            }
            val info_config = data.getJSONObject("info_config")
            AppLog.d("aaa", "info_config:" + info_config)
            PMLokApp.getInstance().getUserConfigManager().parseConfig(info_config)

            val result = login.optInt("result")
            AppLog.d("aaa", "SESSION --- result:" + result)

            // Only result 1 restores the user and opens MainActivity, forwarding any bundle passed
            // in from the membership screen. 0 and all other values open the navigation screen.
            when (result) {
                1 -> {
                    val bundle = Bundle()
                    if (intent.hasExtra("bundleFromMembershipActivity")) {
                        bundle.putParcelable("bundleFromMembershipActivity", intent.getParcelableExtra<Bundle>("bundleFromMembershipActivity"))
                    }
                    AppUser.getInstance().parseUser(login)
                    AppUser.getInstance().saveUser()
                    AppUser.getInstance().setLogin(true)
                    ApplicationUtil.jumpToActivity(this, MainActivity::class.java, bundle)
                }
                0 -> {
                    openNavActivity()
                }
                else -> openNavActivity()
            }
            // These preferences are written after navigation has started, using the defaults
            // shown; the dynamic switch is saved as true only for the value 1.
            val other = data.optJSONObject("other")
            AppLog.d("aaa", "other:" + other)
            if (other != null) {
                PreferenceHelper.getInstance().saveDefaultTab(other.optInt("default_tab", 1))
                PreferenceHelper.getInstance().saveBottomDefaultTab(other.optInt("bottom_default_tab", 0))
                PreferenceHelper.getInstance().saveMatchSwitch(other.optInt("match_switch", 0))
                val homeDynamicSwitch = other.optInt("dynamic_video_list_switch")
                PreferenceHelper.getInstance().saveHomeDynamicSwitch(homeDynamicSwitch == 1)
                PreferenceHelper.getInstance().saveShowPhoneLogin(other.optInt("show_phone_login", 0))
            }
            // The whole data object is also mapped into Session and kept in its static field for
            // other screens.
            val session = Gson().fromJson(data.toString(), Session::class.java)
            Session.Intance = session
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openNavActivity() {
        // Every activity the app tracks is finished before the navigation screen opens, and the
        // transition is set to no animation.
        PMLokApp.getInstance().finishAllActivity()
        ApplicationUtil.jumpToActivity(this, LCNavActivity::class.java, null)
        overridePendingTransition(0,0)
    }

    companion object {
        /**
         * Both the parsed attribution, handed to ChannelUtil, and the raw string, saved under
         * "Attribution", are kept.
         */
        private fun saveAttribution(attribution: String) {
            val kcAttribution = KcAttribution.newInstance(attribution)
            ChannelUtil.getInstance().setKcAttribution(kcAttribution)
            val sp = AppUser.getInstance().getSettings()
            val editor = sp.edit()
            editor.putString("Attribution", attribution)
            editor.apply()
        }

    }
}
