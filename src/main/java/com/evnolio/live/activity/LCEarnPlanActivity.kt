/*
 * A screen that shows the user's invite list and earnings total, and shares a generated image. On
 * creation it binds the current user, sets the total's font and asks the server for the invite
 * list. A successful reply fills invites and total. The header's confirm button later sends
 * invites on as JSON. The share path runs in order: a loading dialog, a bitmap download, a JPEG
 * saved at full quality, then a system share chooser. onActivityResult passes every result to the
 * Facebook share callback manager.
 */
package com.evnolio.live.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.Invite
import com.evnolio.live.databinding.ActivityEarnPlanBinding
import com.evnolio.live.fragment.RechargeGoldFragment
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.CommonUtil
import com.evnolio.live.util.DialogFragmentHelper
import com.evnolio.live.util.DownloadBitmap
import com.evnolio.live.util.FacebookShare
import com.evnolio.live.util.ImageHelper
import com.evnolio.live.util.PreferenceHelper
import com.evnolio.live.viewModel.EarnPlanViewModel

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONObject

class LCEarnPlanActivity : BaseActivity(), View.OnClickListener {
    private lateinit var binding: ActivityEarnPlanBinding
    /**
     * Built with this activity when the activity object is created, and exposed read-only through
     * facebookSharer.
     */
    private val sharer = FacebookShare(this@LCEarnPlanActivity)
    /**
     * Stays null until the first reply with code 200 arrives, so confirm pressed earlier passes
     * the JSON text null.
     */
    private var invites: List<Invite>? = null
    private var total = 0
    val facebookSharer: FacebookShare
        get() = sharer


    /**
     * Any failure shows a toast. It is either the network error text or the server's desc field,
     * which falls back to that same text.
     */
    private fun requestInviteList() {
        AppAsyncHttpHelper.httpsGet(
            "/app/paycall/invite_list.php",
            null
        ) { isSuccess: Boolean, jsonObject: JSONObject ->
            if (!isSuccess) {
                ApplicationUtil.showToast(this@LCEarnPlanActivity,   resources.getString(R.string.network_err))
            } else {
                if (jsonObject.optInt("code") == 200) {
                    // The invite array sits under data.msg and the count under data.total. Both
                    // are read only when code is 200.
                    val jsonArray = jsonObject.optJSONObject("data").optJSONArray("msg")
                    invites = Gson().fromJson(
                        jsonArray.toString(),
                        object : TypeToken<List<Invite>>() {}.type
                    )
                    total = jsonObject.optJSONObject("data").optInt("total")
                    // A sex value of 1, or a total of 0, shows the raw count. Any other case
                    // divides by the configured ratio as a float, so a total of 500 with ratio 10
                    // shows 50.0.
                    if (AppUser.getInstance().user.sex == 1) {
                        findViewById<TextView>(R.id.tv_sum).text = "$total"
                    } else {
                        if (total == 0) {
                            findViewById<TextView>(R.id.tv_sum).text = "$total"
                        } else {
                            val scaledTotal =
                                total.toFloat() / PMLokApp.getInstance().userConfigManager.ratio

                            findViewById<TextView>(R.id.tv_sum).text = "$scaledTotal"
                        }
                    }
                } else {
                    ApplicationUtil.showToast(
                        this@LCEarnPlanActivity,
                        jsonObject.optString("desc",   resources.getString(R.string.network_err))
                    )
                }
            }
        }
    }

    private fun initData() {
        val font = Typeface.createFromAsset(this.assets, "DIN_Condensed_Bold.ttf")
        findViewById<TextView>(R.id.tv_sum).setTypeface(font)
        requestInviteList()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes 1000 and 1002 with RESULT_OK both call CommonUtil.requestShare. Other
        // codes, and results that are not OK, skip that call.
        when (requestCode) {
            1000 -> if (resultCode == RESULT_OK) {
                CommonUtil.requestShare()
            }

            1002 -> if (resultCode == RESULT_OK) {
                CommonUtil.requestShare()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
        // Runs after super for every request code, so the Facebook share flow gets its result no
        // matter which branch matched above.
        sharer.callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Back is handled by removing this activity through the application object, not by
            // calling finish here.
            com.evnolio.chatlite.R.id.header_img_btn_back -> PMLokApp.getInstance().removeActivity(this)
            com.evnolio.chatlite.R.id.header_tv_confirm -> {
                // Gson serialises the current list, which may still be null.
                // LCExtendDetailActivity receives it as the invite_list string.
                val invite = Gson().toJson(invites)
                val bundle = Bundle()
                bundle.putString("invite_list", invite)
                ApplicationUtil.jumpToActivity(this, LCExtendDetailActivity::class.java, bundle)
            }

            R.id.tv_extend -> prepareShare()
            R.id.tv_recharge -> DialogFragmentHelper.showDialogFragment(
                supportFragmentManager,
                RechargeGoldFragment.newInstance()
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_earn_plan)
        binding.user = AppUser.getInstance().userInfo
        binding.lifecycleOwner = this
        val model = ViewModelProvider(this)[EarnPlanViewModel::class.java]
        initData()
    }

    /**
     * The loading dialog stays up until onBitmapReady dismisses it, whether or not a bitmap was
     * produced.
     */
    fun prepareShare() {
        //生成图片
        ApplicationUtil.createLoadingDialog(this).show()
        DownloadBitmap { bitmap: Bitmap? ->
            onBitmapReady(bitmap)
        }.execute("")
    }

    /**
     * A null bitmap makes saveBitmap return null, and shareImage then sends text only.
     */
    private fun onBitmapReady(bitmap: Bitmap?) {
        ApplicationUtil.dismissLoadingDialog()
        val ioFile = ImageHelper.createOriginalImageFile(this)
        val imagePath = saveBitmap(bitmap, ioFile, 100)
        shareImage(imagePath)
    }

    /**
     * Writes the bitmap as JPEG at the given quality and recycles it. The caller must not use the
     * bitmap after this call. Write exceptions are only printed, so any non-null bitmap gets the
     * file returned, even when writing threw.
     */
    fun saveBitmap(bitmap: Bitmap?, file: File, quality: Int): File? {
        if (bitmap == null) {
            return null
        }
        var fOut: FileOutputStream? = null
        try {
            fOut = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut)
            fOut.flush()
            fOut.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // This closes the stream when an exception skipped the close in the try block. Calling
            // close again on a FileOutputStream that is already closed has no effect.
            try {
                fOut?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        bitmap.recycle()
        return file
    }


    /**
     * Text, subject and any image go in one ACTION_SEND intent. The text joins the stored share
     * title, description and URL on separate lines.
     */
    private fun shareImage(file: File?) {
        val sharingIntent = Intent()
        sharingIntent.setAction(Intent.ACTION_SEND)
        val shareText =
            PreferenceHelper.getInstance().shareTitle + "\n" + PreferenceHelper.getInstance().shareDesc + "\n" + PreferenceHelper.getInstance().shareUrl
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        sharingIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            PreferenceHelper.getInstance().shareTitle
        ) //subject
        if (file != null) {
            // From Android N on, the file is shared through the FileProvider authority
            // packageName.fileprovider. Older versions use a plain file URI.
            val uri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(
                    this@LCEarnPlanActivity,
                    this@LCEarnPlanActivity.packageName + ".fileprovider",
                    file
                ) else Uri.fromFile(file)
            sharingIntent.setType("image/*")
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            sharingIntent.setType("text/plain")
        }
        startActivity(Intent.createChooser(sharingIntent, ""))
    }
}
