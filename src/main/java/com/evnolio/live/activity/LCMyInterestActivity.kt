/*
 * Shows a list of interests to pick from, opened through start in one of two modes that decide
 * which header is visible and whether back is honored. onCreate puts the mode and the opening ids
 * into MyInterestViewModel, asks it for the interest list and rebuilds the adapter whenever that
 * list changes. Next and confirm join the checked ids and post them to edit_info; a good reply
 * stores the returned user on a background thread and jumps to MainActivity. Back, the header back
 * button and save instead end the screen with a result carrying either the opening ids or the
 * current selection.
 */
package com.evnolio.live.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.cj.lib.app.util.AppLog
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.adatper.MyInterestAdapter
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.databinding.ActivityMyInterestBinding
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.ApplicationUtils
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.viewModel.MyInterestViewModel
import org.json.JSONException
import org.json.JSONObject

class LCMyInterestActivity : BaseActivity() {

    private lateinit var binding: ActivityMyInterestBinding
    private val viewModel: MyInterestViewModel by lazy {
        ViewModelProvider(this).get(MyInterestViewModel::class.java)
    }
    /**
     * Lazy so the intent is read only after the activity exists. A missing extra falls back to
     * modify mode.
     */
    private val openType: Int by lazy {
        intent?.getIntExtra(EXT_OPEN_TYPE, TYPE_MODIFY) ?: TYPE_MODIFY
    }

    companion object {
        internal const val TYPE_MODIFY = 1
        internal const val TYPE_SIGN_UP = 2

        const val EXT_IDS: String = "interestID"
        const val EXT_OPEN_TYPE: String = "openType"

        /**
         * ids may be null; the request code 54 used here is the same value finishWithResult passes
         * as the result code.
         */
        fun start(ctx: Activity, ids: ArrayList<Int>?, openType: Int = TYPE_MODIFY) {
            val intent = Intent(ctx, LCMyInterestActivity::class.java)
            intent.putIntegerArrayListExtra(EXT_IDS, ids)
            intent.putExtra(EXT_OPEN_TYPE, openType)
            ctx.startActivityForResult(intent, 54)
        }
    }

    private fun saveInterests() {
        val checkIds = viewModel.checkIds
        var interestIds = ""
        if (checkIds != null) {
            // Joins the ids with commas and no trailing separator, e.g. [3, 7, 12] becomes
            // "3,7,12".
            var i = 0
            for (checkId in checkIds) {
                if (i == 0) {
                    interestIds = "" + checkId
                } else {
                    interestIds += "," + checkId
                }
                i++
            }
        }
        val params = AsyncHttpHelper.RequestParams()
        // The only caller already rejects an empty selection, so the interest field is normally
        // present.
        if (TextUtils.isEmpty(interestIds) == false) {
            params.put("interest", interestIds)
        }
        AppAsyncHttpHelper.httpsPost("/app/user/edit_info.php", params) { isOk, response -> onEditInfoResponse(isOk, response) }
    }

    override fun onBackPressed() {
        // Back is handled only in modify mode and is ignored in sign-up mode. The type is posted
        // in onCreate, so it may still be unset right after creation.
        if (viewModel.type.value == TYPE_MODIFY) {
            finishWithResult(true)
            super.onBackPressed()
        }
    }

    fun onClick(v: View?) {
        when (v?.id) {
            // The header back button returns the opening ids, while tv_save returns whatever is
            // checked now.
            com.evnolio.chatlite.R.id.header_img_btn_back -> finishWithResult(true)
            R.id.tv_save -> finishWithResult(false)
            R.id.tvSkip -> {
                // Skip goes straight to MainActivity without saving any selection.
                ApplicationUtils.jumpToActivity(this, MainActivity::class.java, null)
            }
            R.id.tvNextStep, com.evnolio.chatlite.R.id.tvConfirm -> {
                val checkIds = viewModel.checkIds
                // A null or empty selection shows a toast and sends nothing.
                if (checkIds == null || checkIds.size == 0) {
                    ApplicationUtils.showToast(this, getString(R.string.empty_interest))
                    return
                }
                saveInterests()
            }
            else -> {
            }
        }
    }

    private fun onEditInfoResponse(isOk: Boolean, response: JSONObject) {
        AppLog.e("aaa", "EDIT_INFO:" + response)
        ApplicationUtil.dismissLoadingDialog()
        // Network failures and non-200 codes both stop here; the server's desc is preferred, with
        // network_err as the fallback text.
        if (!isOk) {
            ApplicationUtil.showToast(this, resources.getString(R.string.network_err))
            return
        }
        if (response.optInt("code") != 200) {
            ApplicationUtil.showToast(this, response.optString("desc", resources.getString(R.string.network_err)))
            return
        }
        try {
            val dataObj = response.getJSONObject("data")
            // The user is parsed and saved on the executor while the jump below runs at once, so
            // MainActivity does not wait for the save to finish.
            ApplicationUtil.executorService.execute(object : Runnable {
                override fun run() {
                    saveUserInfo(dataObj)
                }
            })
            ApplicationUtils.jumpToActivity(this, MainActivity::class.java, null)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_my_interest)
        binding.lifecycleOwner = this@LCMyInterestActivity
        viewModel.type.postValue(openType)
        binding.head1Visible = if (TYPE_MODIFY == openType) View.VISIBLE else View.GONE
        binding.head2Visible = if (TYPE_SIGN_UP == openType) View.VISIBLE else View.GONE
        if (intent != null) {
            // initCheckId stays null when the intent carries no EXT_IDS.
            viewModel.initCheckId = intent.getIntegerArrayListExtra(EXT_IDS)
        }
        viewModel.requestInterest()

        viewModel.list.observe(this) { interests ->
            val adapter = MyInterestAdapter(this@LCMyInterestActivity, interests, interests.size, true, interests.size)
            binding.interestList.adapter = adapter
        }
    }

    private fun saveUserInfo(userJson: JSONObject?) {
        // Parsing comes first so that saveUser persists the fields just read from the reply.
        AppUser.getInstance().parseUser(userJson)
        AppUser.getInstance().saveUser()
    }

    // cancel: return the ids the screen was opened with instead of the current selection
    private fun finishWithResult(cancel: Boolean) {
        val intent = Intent()
        val bundle = Bundle()
        // Cancel returns initCheckId, which is null when the screen was opened without ids.
        if (cancel == true) {
            bundle.putIntegerArrayList(EXT_IDS, viewModel.initCheckId)
        } else {
            bundle.putIntegerArrayList(EXT_IDS, viewModel.checkIds)
        }
        intent.putExtras(bundle)
        // The result code is 54, the same number start uses as its request code.
        setResult(54, intent)
        // Nothing here calls finish(); in onBackPressed, super.onBackPressed() runs right after
        // this method returns.
        PMLokApp.getInstance().removeActivity(this)
    }
}
