/*
 * Collects a new user's profile details (sex, country, birthday, name) by copying intent extras
 * into ImprovingDataViewModel and watching its loading flag and registration result. When the view
 * model posts a result, handleRegisterResult checks the transport success flag, then code 200,
 * then result 1, sends a tracking event and passes the "msg" object to submitRegisterInfo. That
 * method stores the id, password and session on a background executor and then calls
 * requestSession. The session response fills AppUser, starts the socket login, parses the user
 * config and opens LCMyInterestActivity in sign-up mode.
 */
package com.evnolio.live.activity

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.cj.lib.app.util.AppLog
import com.cj.lib.app.util.AppUtil
import com.kochava.base.Tracker
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.config.PayConfig
import com.evnolio.live.databinding.ActivityImprovingDataBinding
import com.evnolio.live.fragment.SelectCountryFragment
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.DialogFragmentHelper
import com.evnolio.live.util.StatusBarUtil
import com.evnolio.live.util.WebSocketUtil
import com.evnolio.live.viewModel.ImprovingDataViewModel
import com.evnolio.live.widget.BirthdayDialog
import com.evnolio.live.widget.LoadingDialog
import org.json.JSONException
import org.json.JSONObject

class LCImprovingDataActivity : AppCompatActivity() {

    /**
     * Null until onCreate calls DataBindingUtil.setContentView, which is why every use goes
     * through a safe call.
     */
    private var binding: ActivityImprovingDataBinding? = null

    private var loadingDialog: LoadingDialog? = null

    /**
     * Lazy, so the provider is first built on use inside onCreate; a configuration change returns
     * the same view model instance.
     */
    private val viewModel by lazy { ViewModelProvider(this)[ImprovingDataViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding =
            DataBindingUtil.setContentView(this@LCImprovingDataActivity, R.layout.activity_improving_data)
        // Setting the lifecycle owner lets the layout's bindings follow the view model's LiveData
        // values.
        binding?.let {
            it.lifecycleOwner = this
        }
        binding?.viewModel = viewModel
        // Each extra is copied only when it is non-empty, so the view model keeps its own default
        // otherwise.
        if (!intent.getStringExtra("phone").isNullOrEmpty()) {
            viewModel.phone = intent?.getStringExtra("phone")
        }
        if (!intent.getStringExtra("openId").isNullOrEmpty()) {
            viewModel.openId = intent?.getStringExtra("openId")
        }
        if (!intent.getStringExtra("nickname").isNullOrEmpty()) {
            viewModel.name.value = intent?.getStringExtra("nickname")
        }

        if (!intent.getStringExtra("countryName").isNullOrEmpty()) {
            viewModel.country.value = intent?.getStringExtra("countryName")
        } else {
            // Without a countryName extra, the view model looks up the current country itself.
            viewModel.requestCurrentCountry(this)
        }

        // Read separately from countryName, so a name without an id leaves countryId at the view
        // model's default.
        if (!intent.getStringExtra("countryId").isNullOrEmpty()) {
            viewModel.countryId = intent?.getStringExtra("countryId")
        }
        findViewById<EditText>(R.id.etName).setSelection(0)
        // A missing extra gives 0, which handleRegisterResult later reports as the "phone" method.
        viewModel.loginType = intent?.getIntExtra("loginType", 0) ?: 0
        viewModel.thirdPart = intent?.getBooleanExtra("isThirdPart", false) ?: false
        StatusBarUtil.setStatusBarDarkMode(this)
        loadingDialog = LoadingDialog(this@LCImprovingDataActivity)
        // Registered after loadingDialog exists, since showProgress shows or dismisses it.
        viewModel.showLoading.observe(this) {
            showProgress(it)
        }
        viewModel.doneJsonObj.observe(this) {
            handleRegisterResult(it)
        }
    }

    /**
     * Chooses the action by view id; a null view or an id not listed here does nothing.
     */
    fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBoy -> {
                // Boy is stored as 0 and girl as 1; the tracking event reports any value other
                // than 0 as "girl".
                viewModel.sexId.value = 0
            }


            R.id.tvGirl -> {
                viewModel.sexId.value = 1
            }


            R.id.clCountry -> {
                val selectCountryFragment = SelectCountryFragment.newInstance(false)
                // The listener sets both the shown country name and its id, stored as a string.
                selectCountryFragment.setOnCountryClickListener {
                    viewModel.country.value = it.country_name
                    viewModel.countryId = it.id.toString()
                }
                DialogFragmentHelper.showDialogFragment(supportFragmentManager, selectCountryFragment)
            }


            R.id.clBirthday -> {
                showBirthdayDialog()
            }


            R.id.tvDone -> {
                // The result does not come back here; it arrives through doneJsonObj, observed in
                // onCreate.
                viewModel.done(this)
            }
        }
    }

    private fun showProgress(loading:Boolean){
            if (loading){
                loadingDialog?.show()
            } else {
                loadingDialog?.dismiss()
            }
    }

    /**
     * Does not call super: it opens LCNavActivity and passes this activity to
     * PMLokApp.removeActivity.
     */
    override fun onBackPressed() {
        ApplicationUtil.jumpToActivity(
            this@LCImprovingDataActivity,
            LCNavActivity::class.java, null
        )
        PMLokApp.getInstance().removeActivity(this)
    }

    private fun submitRegisterInfo(registerInfo: JSONObject) {
        // A missing "id", "password" or "session_id" throws inside the try, so nothing is saved
        // and requestSession is never reached. If sexId is null, sex is stored as 1.
        ApplicationUtil.executorService.execute {
            try {
                val registerId = registerInfo.getInt("id")
                val password = registerInfo.getString("password")
                val sessionId = registerInfo.getString("session_id")
                AppUser.getInstance().user.id = registerId
                AppUser.getInstance().user.sessionId = sessionId
                AppUser.getInstance().user.password = password
                AppUser.getInstance().user.sex = viewModel.sexId.value ?: 1
                AppUser.getInstance().saveUser()
                PayConfig.setSESSION_ID(sessionId)
                // The login phone is saved only when the phone extra was given.
                if (viewModel.phone != null) {
                    savePhone(viewModel.phone!!)
                }
                requestSession(registerId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun savePhone(phone: String) {
        val editor = AppUser.getInstance().settings.edit()
        editor.putString("login_phone", phone)
        // commit writes synchronously, which blocks only the executor thread that calls it.
        editor.commit()
    }

    /**
     * Sends the new uid with the network type and device model, then reads the session from the
     * reply.
     */
    private fun requestSession(uid: Int) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("uid", "$uid")
        params.put("network_state", "" + AppUtil.getNetWorkType(this))
        params.put("phone_brand", "" + Build.MODEL)
        AppAsyncHttpHelper.httpsGet("/app/user/session.php", params) { success: Boolean, response: JSONObject ->
            AppLog.d("aaa", "SESSION:$response")
            if (!success) {
                ApplicationUtil.showToast(
                    this@LCImprovingDataActivity,
                    resources.getString(R.string.network_err)
                )
                return@httpsGet
            }
            // A non-200 code shows the server's "desc" text and falls back to the network error
            // string.
            if (response.optInt("code") != 200) {
                ApplicationUtil.showToast(
                    this@LCImprovingDataActivity,
                    response.optString(
                        "desc",
                        resources.getString(R.string.network_err)
                    )
                )
                return@httpsGet
            }
            try {
                // "data" and its "login" object are required; if either is missing, a
                // JSONException stops the flow before any user state changes.
                val data = response.getJSONObject("data")
                val login = data.getJSONObject("login")
                AppLog.d("aaa", "register --- SESSION --- result:" + login.optInt("result"))
                // Filling AppUser, the socket login, the config parse and the jump to the next
                // screen all run in order on the executor.
                ApplicationUtil.executorService.execute {
                    AppUser.getInstance().parseUser(login)
                    AppUser.getInstance().saveUser()
                    AppUser.getInstance().setLogin(true)
                    WebSocketUtil.getInstance().login()
                    val call = data.optJSONObject("call")
                    if (null != call) {
                        val freeVideoSwitch = call.optInt("free_video_switch", 0)
                        // The guide flag is set only when both the server switch and the user's
                        // freeVideo are 1; for user id 1234 the key is "1234_IS_GUIDE_FREE_CALL".
                        if (freeVideoSwitch == 1 && AppUser.getInstance().user.freeVideo == 1) {
                            val editor = AppUser.getInstance().settings.edit()
                            editor.putBoolean(
                                AppUser.getInstance().user.id.toString() + "_IS_GUIDE_FREE_CALL",
                                true
                            )
                            editor.commit()
                        }
                    }
                    // Receives the whole "data" object, not just "login".
                    PMLokApp.getInstance().userConfigManager.parseConfig(data)
                    val bundle = Bundle()
                    bundle.putInt(LCMyInterestActivity.EXT_OPEN_TYPE, LCMyInterestActivity.TYPE_SIGN_UP)
                    ApplicationUtil.jumpToActivity(
                        this@LCImprovingDataActivity,
                        LCMyInterestActivity::class.java, bundle
                    )
                    PMLokApp.getInstance().removeActivity(this@LCImprovingDataActivity)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Dismisses the shared ApplicationUtil loading dialog, then shows a toast on transport failure
     * or on any code other than 200.
     */
    private fun handleRegisterResult(data: ImprovingDataViewModel.RequireCBData) {
        val success = data.isSuccess
        val jsonObject = data.jsonObject
        ApplicationUtil.dismissLoadingDialog()
        if (!success) {
            ApplicationUtil.showToast(
                this@LCImprovingDataActivity,
                resources.getString(R.string.network_err)
            )
            return
        }
        if (jsonObject.optInt("code") != 200) {
            ApplicationUtil.showToast(
                this@LCImprovingDataActivity,
                jsonObject.optString(
                    "desc",
                    resources.getString(R.string.network_err)
                )
            )
            return
        }
        try {
            // The "msg" object carries the id, password and session_id that submitRegisterInfo
            // reads; "result" is read from "data" itself.
            val data = jsonObject.getJSONObject("data")
            val resultObject = data.getJSONObject("msg")
            val result = data.optInt("result")
            if (result == 1) {
                // map the login type to the reported registration method
                var from = "phone"
                // Only login types 4, 5 and 7 change the method; any other value, for example 0,
                // stays "phone".
                when (viewModel.loginType) {
                    4 -> {
                        from = "facebook"
                    }

                    5 -> {
                        from = "google"
                    }

                    7 -> {
                        from = "twitter"
                    }
                }
                val tracker = Tracker.Event(8)
                tracker.addCustom("registration_method", from)
                tracker.addCustom("sex", if (viewModel.sexId.value == 0) "boy" else "girl")
                tracker.addCustom("user_id", resultObject.optString("id"))
                tracker.addCustom("imei", AppAsyncHttpHelper.generateDeviceId())
                // The event goes out before the account is stored locally, so it is sent even if
                // submitRegisterInfo later fails to parse the "msg" object.
                Tracker.sendEvent(tracker)
                submitRegisterInfo(resultObject)
            } else {
                // Any result other than 1 is only logged, and the user sees no message.
                AppLog.e("ImprovingDataActivity", "注册失败，result: $result")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun showBirthdayDialog() {
        val birthdayDialog = BirthdayDialog(this)
        // The dialog is tied to the tvBirthday label, and the chosen value is written to birthDay.
        birthdayDialog.attachTargetLabel(findViewById<TextView>(R.id.tvBirthday))
        birthdayDialog.setTitle(getString(R.string.birthday))
        birthdayDialog.setOnDateSet {
            viewModel.birthDay.value = it
        }
        birthdayDialog.show()
    }

    companion object
}
