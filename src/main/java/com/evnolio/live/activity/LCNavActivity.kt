/*
 * Serves as the sign-in entry screen, routing each tap to a quick login, a Facebook or Google
 * sign-in, or the protocol page. Third-party sign-ins store the returned id, name and picture in
 * fields and post them through thirdPartyLogin, whose server result picks the next screen through
 * jump. A quick login that gets result 6 instead starts a chain: requestNickname,
 * requestTimestamp, register, saveRegisteredUser, requestSession and onLoginSessionSuccess, each
 * started from the previous callback, with the two saving steps run on ApplicationUtil's executor.
 * Third-party logins show loading through the view model's flag, while the quick-login chain uses
 * ApplicationUtil's dialog, which jump dismisses.
 */
package com.evnolio.live.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.cj.lib.app.util.AppLog
import com.cj.lib.app.util.AppUtil
import com.google.android.gms.auth.api.Auth
import com.google.gson.Gson
import com.kochava.base.Tracker
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.Country
import com.evnolio.live.config.PayConfig
import com.evnolio.live.databinding.ActivityNavBinding
import com.evnolio.live.register.pro.AppRegister
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.ChannelUtil
import com.evnolio.live.util.FaceBookLogin
import com.evnolio.live.util.GoogleLogin
import com.evnolio.live.util.StatusBarUtil
import com.evnolio.live.util.UserBehaviorScriptManager
import com.evnolio.live.util.UserScriptManager
import com.evnolio.live.util.WebSocketUtil
import com.evnolio.live.viewModel.NavViewModel
import com.evnolio.live.widget.LoadingDialog
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own click listener: initView registers this activity on five views and onClick
 * dispatches on the view id.
 */
class LCNavActivity : BaseActivity(), View.OnClickListener {

    /**
     * Created in onCreate by setupFacebookLogin; onActivityResult forwards every result to its
     * callback manager with !!, so it must exist before any result arrives.
     */
    private var facebookLogin: FaceBookLogin? = null
    /**
     * Id from the last Facebook or Google success; sent as the token param and, on result 6,
     * passed on as openId.
     */
    private var loginToken: String? = null
    /**
     * Name and picture come from the same success callback and are forwarded only when the server
     * answers result 6.
     */
    private var userName: String? = null
    private var pictureUrl: String? = null
    private var googleLogin: GoogleLogin? = null
    /**
     * Its showLoading flag drives loadingDialog through the observer set in onCreate.
     */
    private var navViewModel: NavViewModel? = null
    private var loadingDialog: LoadingDialog? = null
    /**
     * Filled by requestNickname from current_country and read by register; stays null if every
     * nickname attempt lacks it.
     */
    private var country: Country? = null
    /**
     * Counts repeated nickname requests; nothing resets it, so the cap of three holds for this
     * activity instance as a whole.
     */
    private var nicknameRetryCount = 0

    /**
     * Inflated on first access, which is the setContentView call in onCreate.
     */
    private val binding by lazy {
        ActivityNavBinding.inflate(layoutInflater)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posts the stored token with the given type (4 from Facebook, 5 from Google) to the login
     * endpoint. Results 1, 5 and 7 save and log in the parsed user before jumping to the main,
     * phone binding or female verification screen; result 6 instead sends the third-party profile
     * to LCImprovingDataActivity without logging in. After a jump for 1, 5 or 7, control falls
     * through to the final line, which also clears the flag on failure or any other result.
     */
    private fun thirdPartyLogin(type: Int) {
        navViewModel!!.showLoading.value = true
        val params = AsyncHttpHelper.RequestParams()
        params.put("type", "$type")
        params.put("token", loginToken)
        AppLog.d("aaa", "WXLogin:type=$type")
        AppAsyncHttpHelper.httpsPost("/app/user/login.php", params) { success, obj ->
            if (success && obj.optInt("code") == 200) {
                val dataObj = obj.optJSONObject("data") ?: return@httpsPost

                when (dataObj.optInt("result")) {
                    1, 5, 7 -> {
                        AppUser.getInstance().parseUser(dataObj)
                        AppUser.getInstance().saveUser()
                        AppUser.getInstance().setLogin(true)

                        // Second switch on the same result, run only after the user is saved and
                        // marked logged in, picks the destination.
                        when (dataObj.optInt("result")) {
                            1 -> {
                                jump(MainActivity::class.java, null)
                            }

                            7 -> {
                                // Both follow-up screens receive isBack2Nav; phone binding also
                                // receives is_register.
                                val bundle = Bundle()
                                bundle.putBoolean("isBack2Nav", true)
                                jump(LCFemaleVerifyActivity::class.java, bundle)
                            }

                            5 -> {
                                val bundle = Bundle()
                                bundle.putBoolean("isBack2Nav", true)
                                bundle.putBoolean("is_register", true)
                                jump(LCBindPhoneActivity::class.java, bundle)
                            }
                        }
                    }

                    // Result 6 neither saves nor logs in the user; it forwards the third-party id
                    // as openId with the name, picture and login type.
                    6 -> {
                        val bundle = Bundle()
                        bundle.putBoolean("isThirdPart", true)
                        bundle.putString("openId", loginToken)
                        bundle.putString("headUrl", pictureUrl)
                        bundle.putString("nickname", userName)
                        bundle.putInt("loginType", type)
                        jump(
                            LCImprovingDataActivity::class.java,
                            bundle
                        )
                        // Cleared here because the return below skips the shared clear at the end
                        // of the callback.
                        navViewModel!!.showLoading.value = false
                        return@httpsPost
                    }
                }
            }
            navViewModel!!.showLoading.value = false
        }
    }

    /**
     * Success copies id, name and picture into the fields thirdPartyLogin reads, then logs in with
     * type 5; failure does nothing, unlike Facebook's toast.
     */
    private fun setupGoogleLogin() {
        googleLogin = GoogleLogin(this)
        googleLogin!!.setGoogleListener(object : GoogleLogin.GoogleListener {
            override fun googleLoginSuccess(id: String, name: String, pictrue: String) {
                loginToken = id
                userName = name
                pictureUrl = pictrue
                thirdPartyLogin(5)
            }

            override fun googleLoginFail() {
            }
        })
    }

    /**
     * Reads data.msg.current_country from a result-1 reply into country and continues with
     * requestTimestamp. Network, code, result or JSON failures end the chain by dismissing
     * ApplicationUtil's dialog, all but the JSON case with a toast.
     */
    private fun requestNickname() {
        AppAsyncHttpHelper.httpsGet("/app/user/nickname.php", null) { success, obj ->
            AppLog.d("aaa", "GET_SYS_NICKNAME:$obj")
            if (!success) {
                ApplicationUtil.dismissLoadingDialog()
                ApplicationUtil.showToast(this@LCNavActivity, getString(R.string.network_err))
                return@httpsGet
            }
            val code = obj.optInt("code", -1)
            if (code != 200) {
                ApplicationUtil.dismissLoadingDialog()
                ApplicationUtil.showToast(
                    this@LCNavActivity,
                    obj.optString("desc", getString(R.string.network_err))
                )
                return@httpsGet
            }
            try {
                // getJSONObject and getInt throw on missing keys; the catch below only prints the
                // trace and dismisses the dialog.
                val dataObj = obj.getJSONObject("data")
                val msgObj = dataObj.getJSONObject("msg")
                val result = dataObj.getInt("result")
                if (result == 1) {
                    val currentCountry = msgObj.optJSONObject("current_country")
                    if (currentCountry != null) {
                        country = Gson().fromJson(
                            currentCountry.toString(),
                            Country::class.java
                        )
                        requestTimestamp()
                    } else {
                        // Without current_country the request repeats: with the counter at 0, 1
                        // and 2 it retries, making four calls in all, and at 3 it continues with
                        // country still null.
                        if (nicknameRetryCount < 3) {
                            nicknameRetryCount++
                            requestNickname()
                        } else {
                            requestTimestamp()
                        }
                    }
                } else {
                    ApplicationUtil.dismissLoadingDialog()
                    ApplicationUtil.showToast(
                        this@LCNavActivity,
                        obj.optString("desc", getString(R.string.network_err))
                    )
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                ApplicationUtil.dismissLoadingDialog()
            }
        }
    }

    /**
     * Builds the view and the loading observer before creating the Facebook and Google helpers,
     * which onActivityResult dereferences.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        pageName = getString(R.string.guide_page)
        initView()
        AppRegister.startRegisterService(PMLokApp.getInstance())
        loadingDialog = LoadingDialog(this)
        navViewModel = ViewModelProvider(this)[NavViewModel::class.java]
        // LiveData delivers changes only while this activity is at least started, on the main
        // thread.
        navViewModel!!.showLoading.observe(this) {
            if (it) {
                loadingDialog!!.show()
            } else {
                loadingDialog!!.dismiss()
            }
        }

        setupFacebookLogin()
        setupGoogleLogin()
    }

    /**
     * Registers this activity as click listener for five views, then tints the status bar when
     * initStatusBarColor resolves to a non-zero color and otherwise sizes the custom status bar
     * view; dark mode is applied in both cases.
     */
    private fun initView() {
        binding.apply {
            ivApp.setOnClickListener(this@LCNavActivity)
            llFastLogin.setOnClickListener(this@LCNavActivity)
            tvProtocol.setOnClickListener(this@LCNavActivity)
            llFacebook.setOnClickListener(this@LCNavActivity)
            llGoogle.setOnClickListener(this@LCNavActivity)
        }

        // 设置状态栏
        val statusBarColor = initStatusBarColor()
        if (statusBarColor != 0) {
            StatusBarUtil.tintStatusBar(this, statusBarColor)
        } else {
            setCustomStatusBar()
        }
        StatusBarUtil.setStatusBarDarkMode(this)
    }

    /**
     * Dismisses ApplicationUtil's loading dialog and calls finishAllActivity on the application
     * before starting the target with the optional bundle. onLoginSessionSuccess calls it from the
     * executor thread.
     */
    private fun jump(clazz: Class<out Activity>, bundle: Bundle?) {
        ApplicationUtil.dismissLoadingDialog()
        PMLokApp.getInstance().finishAllActivity()
        ApplicationUtil.jumpToActivity(
            this@LCNavActivity, clazz,
            bundle
        )
    }

    /**
     * Every tap, the protocol link included, first marks the user logged out and resets both
     * script managers before dispatching. The three login buttons stop with a toast until
     * cbStatement is checked.
     */
    override fun onClick(v: View) {
        AppUser.getInstance().setLogin(false)
        UserScriptManager.getInstance().hasInit = false
        UserBehaviorScriptManager.getInstance().clearDataBeforeLogin()
        when (v.id) {
            R.id.tv_protocol -> {
                ApplicationUtil.jumpToActivity(
                    this@LCNavActivity, LCProtocolActivity::class.java,
                    null
                )
            }

            R.id.ll_fast_login -> {
                if (!binding.cbStatement.isChecked) {
                    ApplicationUtil.showToast(this, getString(R.string.agree_to_protocol))
                    return
                }
                fastLogin()
            }

            R.id.ll_facebook -> {
                if (!binding.cbStatement.isChecked) {
                    ApplicationUtil.showToast(this, getString(R.string.agree_to_protocol))
                    return
                }
                // The safe call skips login when the helper is null.
                facebookLogin?.login()
            }

            R.id.ll_google -> {
                if (!binding.cbStatement.isChecked) {
                    ApplicationUtil.showToast(this, getString(R.string.agree_to_protocol))
                    return
                }
                googleLogin?.login()
            }
        }
    }

    /**
     * Does not call super; back calls finishAllActivity instead of the default pop.
     */
    override fun onBackPressed() {
        PMLokApp.getInstance().finishAllActivity()
    }

    /**
     * Posts login type 1 without a token and shows ApplicationUtil's dialog, which stays up
     * through the branch that follows. Result 6 starts the registration chain at requestNickname;
     * 1, 5, 7 and 8 save and log in the user, then jump.
     */
    private fun fastLogin() {
        val params = AsyncHttpHelper.RequestParams()
        params.put("type", "1")
        AppLog.d("aaa", "fastLogin:$params")

        ApplicationUtil.createLoadingDialog(this@LCNavActivity).show()
        AppAsyncHttpHelper.httpsPost("/app/user/login.php", params) { success, obj ->
            if (success && obj.optInt("code") == 200) {
                val dataObj = obj.optJSONObject("data")
                // One bundle shared by the 5, 7 and 8 branches; only 5 adds is_register.
                val bundle = Bundle()
                bundle.putBoolean("isBack2Nav", true)

                when (val result = dataObj.optInt("result")) {
                    6 -> {
                        requestNickname()
                    }

                    1, 5, 7, 8 -> {
                        AppUser.getInstance().parseUser(dataObj)
                        AppUser.getInstance().saveUser()
                        AppUser.getInstance().setLogin(true)

                        when (result) {
                            1 -> {
                                jump(MainActivity::class.java, null)
                            }

                            7 -> {
                                jump(LCFemaleVerifyActivity::class.java, bundle)
                            }

                            5 -> {
                                bundle.putBoolean("is_register", true)
                                jump(LCBindPhoneActivity::class.java, bundle)
                            }

                            8 -> {
                                jump(LCSelectLabelActivity::class.java, bundle)
                            }
                        }
                    }
                }
            } else {
                // Failure toasts the server desc, falling back to network_err when desc is absent.
                ApplicationUtil.dismissLoadingDialog()
                ApplicationUtil.showToast(
                    this@LCNavActivity,
                    obj.optString("desc", getString(R.string.network_err))
                )
            }
        }
    }

    /**
     * Fetches data.timestamp and passes it to register; optLong yields 0 when the key is missing.
     * A bad code or a failed request dismisses the dialog and toasts.
     */
    private fun requestTimestamp() {
        AppAsyncHttpHelper.httpsGet("/app/user/timestamp.php", null) { success, obj ->
            if (success && obj != null) {
                if (obj.optInt("code") == 200) {
                    val data = obj.optJSONObject("data") ?: return@httpsGet
                    val timestamp = data.optLong("timestamp")

                    register(timestamp)
                } else {
                    ApplicationUtil.dismissLoadingDialog()
                    ApplicationUtil.showToast(
                        this@LCNavActivity,
                        obj.optString("desc", getString(R.string.network_err))
                    )
                }
            } else {
                ApplicationUtil.dismissLoadingDialog()
                ApplicationUtil.showToast(
                    this@LCNavActivity, getString(R.string.network_err)
                )
            }
        }
    }

    /**
     * Mirrors the Google setup with login type 4; failure shows a toast.
     */
    private fun setupFacebookLogin() {
        facebookLogin = FaceBookLogin(this)
        facebookLogin!!.setFacebookListener(object : FaceBookLogin.FacebookListener {
            override fun facebookLoginSuccess(id: String, name: String, pictrue: String) {
                loginToken = id
                userName = name
                pictureUrl = pictrue
                thirdPartyLogin(4)
            }

            override fun facebookLoginFail() {
                ApplicationUtil.showToast(this@LCNavActivity, R.string.facebook_login_fail)
            }
        })
    }

    /**
     * Request code 100 is unpacked as a Google sign-in result; every result, that one included, is
     * also offered to Facebook's callback manager.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            100 -> {
                val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                googleLogin!!.handleSignInResult(result)
            }
        }
        facebookLogin!!.callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Makes statusBarView visible with the system status bar height so content starts below it,
     * then switches to an immersive status bar. The cast requires statusBarView's layout params to
     * be LinearLayout.LayoutParams.
     */
    fun setCustomStatusBar() {
        val statusBarHeight: Int = StatusBarUtil.getStatusBarHeight(this)
        // 立即显示自定义状态栏
        binding.statusBarView.visibility = View.VISIBLE
        val layoutParams =
            binding.statusBarView.getLayoutParams() as LinearLayout.LayoutParams
        layoutParams.height = statusBarHeight
        binding.statusBarView.requestLayout()

        // 使用沉浸式状态栏
        StatusBarUtil.immersiveStatusBar(this, 0f)
    }

    /**
     * Builds the registration form from the timestamp. The signature from ApplicationUtil both
     * signs the request and supplies the nickname as its first eight characters, so it must be at
     * least eight long or subSequence throws. The birthday is fixed, country falls back to "2"
     * when requestNickname found none, and inviteUid comes from ChannelUtil.
     */
    private fun register(timestamp: Long) {
        val param = AsyncHttpHelper.RequestParams()

        val signature = ApplicationUtil.getRegisterSignature(timestamp)

        param.put("birthday", "2000-01-01")
        param.put("nickname", signature.subSequence(0, 8).toString())
        if (country != null) {
            param.put("country", country!!.id.toString())
        } else {
            param.put("country", "2")
        }
        param.put("signature", signature)
        param.put("timestamp", timestamp.toString())
        param.put("inviteUid", ChannelUtil.getInstance().inviteUid)

        AppAsyncHttpHelper.httpsPost("/app/user/register.php", param, this::onRegisterCallback)
    }

    /**
     * Only code 200 with data.result 1 goes on to handleRegisterInfo with data.msg; every other
     * outcome dismisses the dialog, with a toast except when parsing throws.
     */
    private fun onRegisterCallback(succ: Boolean, obj: JSONObject?) {
        // the response carries the new account's password and session id, so only the code is logged
        AppLog.d("aaa", "REGISTER:code=${obj?.optInt("code")}")
        if (!succ || obj == null) {
            ApplicationUtil.dismissLoadingDialog()
            ApplicationUtil.showToast(this@LCNavActivity, getString(R.string.network_err))
            return
        }

        if (obj.optInt("code") == 200) {
            try {
                val dataObj = obj.getJSONObject("data")
                val msgObj = dataObj.getJSONObject("msg")
                val result = dataObj.optInt("result")
                if (result == 1) {
                    handleRegisterInfo(msgObj)
                } else {
                    ApplicationUtil.showToast(this@LCNavActivity, obj.optString("desc", getString(R.string.network_err)))
                    ApplicationUtil.dismissLoadingDialog()
                }
            } catch (e: Exception) {
                ApplicationUtil.dismissLoadingDialog()
                e.printStackTrace()
            }
        } else {
            ApplicationUtil.dismissLoadingDialog()
            ApplicationUtil.showToast(
                this@LCNavActivity,
                obj.optString("desc", getString(R.string.network_err))
            )
        }
    }

    /**
     * Sends a Tracker event of type 8 with fixed method and sex values plus the new user id and a
     * generated device id, then saves the account on ApplicationUtil's executor.
     */
    private fun handleRegisterInfo(obj: JSONObject) {
        val event = Tracker.Event(8)
            .addCustom("registration_method", "phone")
            .addCustom("sex", "boy")
            .addCustom("user_id", obj.optString("id"))
            .addCustom("imei", AppAsyncHttpHelper.generateDeviceId())
        Tracker.sendEvent(event)

        ApplicationUtil.executorService.execute { saveRegisteredUser(obj, this@LCNavActivity) }
    }

    /**
     * Runs on the executor thread, called from saveRegisteredUser; sends the uid, network type and
     * device model.
     */
    private fun requestSession(uid: Int) {
        val param = AsyncHttpHelper.RequestParams()
        param.put("uid", "$uid")
        param.put("network_state", "" + AppUtil.getNetWorkType(this@LCNavActivity))
        param.put("phone_brand", "" + Build.MODEL)
        AppAsyncHttpHelper.httpsGet("/app/user/session.php", param, this::onSessionCallback)
    }

    /**
     * A non-200 or unsuccessful response closes the loading dialog and toasts. The user from registration is already saved
     * at this point, but not marked logged in.
     */
    private fun onSessionCallback(succ: Boolean, obj: JSONObject?) {
        AppLog.d("aaa", "SESSION:$obj")

        if (!succ) {
            ApplicationUtil.dismissLoadingDialog()
            ApplicationUtil.showToast(this@LCNavActivity, getString(R.string.network_err))
            return
        }

        // The !! requires a successful callback to carry a body.
        if (obj!!.optInt("code") == 200) {
            try {
                val dataObj = obj.getJSONObject("data")
                val loginObj = dataObj.getJSONObject("login")
                loginObj.optInt("result")
                // Saving and navigation move to the executor; onLoginSessionSuccess ends with
                // jump.
                ApplicationUtil.executorService.execute {
                    onLoginSessionSuccess(
                        loginObj,
                        dataObj,
                        this@LCNavActivity
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            ApplicationUtil.dismissLoadingDialog()
            ApplicationUtil.showToast(
                this@LCNavActivity,
                obj.optString("desc", getString(R.string.network_err))
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every pending callback and message posted to mainHandler.
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * initView takes the custom status bar path only when this color resolves to 0.
     */
    fun initStatusBarColor(): Int {
        return ContextCompat.getColor(this, R.color.transparent)
    }

    /**
     * Both helpers run on ApplicationUtil's executor and reach the activity only through their
     * parameter.
     */
    companion object {
        /**
         * Copies id, password and session_id onto the shared user, sets sex to 1, saves, hands the
         * session id to PayConfig and then requests a session for the uid. All three keys are read
         * before anything is set, so a missing key changes nothing, is only printed, and
         * requestSession is not called.
         */
        private fun saveRegisteredUser(registerInfo: JSONObject, activity: LCNavActivity) {
            try {
                val uid = registerInfo.getInt("id")
                val password = registerInfo.getString("password")
                val sessionId = registerInfo.getString("session_id")
                AppUser.getInstance().getUser().setId(uid)
                AppUser.getInstance().getUser().setSessionId(sessionId)
                AppUser.getInstance().getUser().setPassword(password)
                AppUser.getInstance().getUser().setSex(1)
                AppUser.getInstance().saveUser()
                PayConfig.setSESSION_ID(sessionId)
                activity.requestSession(uid)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Replaces the user with the login object, marks it logged in and logs the WebSocket in
         * before reading call settings. When call.free_video_switch is 1 and the user's free video
         * value is 1, stores true under the user id plus _IS_GUIDE_FREE_CALL, e.g.
         * 42_IS_GUIDE_FREE_CALL for user 42. The data object then goes to the user config manager
         * before the jump to MainActivity.
         */
        private fun onLoginSessionSuccess(
            loginObj: JSONObject,
            dataObj: JSONObject,
            activity: LCNavActivity
        ) {
            AppUser.getInstance().parseUser(loginObj)
            AppUser.getInstance().saveUser()
            AppUser.getInstance().setLogin(true)
            //注册成功后，登录WS
            WebSocketUtil.getInstance().login()

            val callData = dataObj.optJSONObject("call")
            if (callData != null) {
                if (callData.optInt("free_video_switch", 0) == 1) {
                    if (AppUser.getInstance().getUser().getFreeVideo() == 1) {
                        val editor = AppUser.getInstance().getSettings().edit()
                        editor.putBoolean("${AppUser.getInstance().getUser().getId()}_IS_GUIDE_FREE_CALL"
                            , true)
                        editor.apply()
                    }
                }
            }
            PMLokApp.getInstance().userConfigManager.parseConfig(dataObj)
            activity.jump(MainActivity::class.java, null)
        }
    }
}
