package com.evnolio.live.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider

import com.cj.lib.app.util.AppLog
import com.cj.lib.app.util.AppUtil
import com.google.gson.Gson
import com.iceteck.silicompressorr.VideoCompress
import com.kochava.base.Tracker
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.adatper.VerifyAlbumAdapter
import com.evnolio.live.adatper.VerifyMyVideoAdapter
import com.evnolio.live.adatper.VerifyVideoAdapter
import com.evnolio.live.bean.AlbumUser
import com.evnolio.live.bean.Image
import com.evnolio.live.bean.VideoModel
import com.evnolio.live.config.PayConfig
import com.evnolio.live.databinding.ActivityFemaleVerifyBinding
import com.evnolio.live.dialog.SubmitVerifyConfirmDialog2
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.ApplicationUtils
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.ImageHelper
import com.evnolio.live.util.QiNiuManager
import com.evnolio.live.util.StatusBarUtil
import com.evnolio.live.util.WebSocketUtil
import com.evnolio.live.viewModel.FemaleVerifyViewModel
import com.evnolio.live.widget.CompressProgressDialog
import com.evnolio.live.widget.PhotoDialog
import com.tbruyelle.rxpermissions3.RxPermissions

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Receives row-delete callbacks from VerifyAlbumAdapter and VerifyVideoAdapter and click callbacks
 * for views wired to this listener. Every size check on the grid lists counts the index-0
 * placeholder, so an albumList of size 7 holds six real photos and a myVideoThumbs of size 3 holds
 * two thumbnails.
 */
class LCFemaleVerifyActivity : BaseActivity(), View.OnClickListener, VerifyAlbumAdapter.DeleteAlbumItemListener,
    VerifyVideoAdapter.DeleteVideoItemListener {

    private val albumRequestCode = 49
    /**
     * Values for the action parameter of /app/user/photos.php: view lists the user's photos,
     * insert registers an uploaded image URL, and delete removes one entry by its id.
     */
    private val actionView = "view"
    private val actionInsert = "insert"
    private val actionDelete = "delete"

    /**
     * Starts at -1 and is overwritten only by loadUserIdentity from the server's status field. It
     * is passed into every VerifyAlbumAdapter and VerifyVideoAdapter when they are built, so
     * adapters built before the identity response arrives carry -1.
     */
    private var verifyStatus = -1
    private val birthday = "1996-01-01"

    /**
     * Reused buffer for one gallery result: cleared and refilled each time before its images are
     * walked, so nothing from an earlier pick remains.
     */
    private val selectedImages = ArrayList<Image>()

    /**
     * Bank fields are filled either from the identity response or from the LCDueBankActivity
     * result, are sent by both submit paths, and are handed back to LCDueBankActivity.start when
     * the bank row is clicked again.
     */
    var payeeAddress: String? = null
    var bankAddress: String? = null
    var swiftCode: String? = null
    var iban: String? = null
    /**
     * Created at the end of onCreate, after initView and initData, and used to post
     * refreshPhotoGrid onto the main looper from result and upload callbacks.
     */
    private var mainHandler: Handler? = null
    /**
     * Set by launchCamera before the camera opens; the camera result branch reads its
     * absolutePath, so a camera result is only handled if launchCamera ran in this activity
     * instance.
     */
    private var photoFile: File? = null
    private var photoUri: Uri? = null

    /**
     * URL of the verification video, taken from the identity response or from the recorder's
     * video_qiniu_path result, and sent as video_url by both submit paths.
     */
    private var videoUrl: String? = null
    private var albumAdapter: VerifyAlbumAdapter? = null
    /**
     * Index 0 is an empty AlbumUser that the grid uses as the add cell. The add click refuses once
     * the size exceeds 6, the gallery asks for at most 7 minus the current size, and
     * validateSubmission needs a size of at least 7.
     */
    private var albumList: MutableList<AlbumUser>? = null
    /**
     * Thumbnails of the user's uploaded videos behind gv_videos, with a null placeholder at index
     * 0; validateSubmission needs at least 3 entries, that is, two real thumbnails.
     */
    private var myVideoThumbs: ArrayList<Bitmap?>? = null
    private var myVideoAdapter: VerifyMyVideoAdapter? = null
    private var verifyVideoAdapter: VerifyVideoAdapter? = null
    /**
     * Thumbnail of the recorded verification video behind gv_verify_video; index 0 is a null
     * placeholder, and the add click refuses once a second entry exists.
     */
    private var verifyVideoThumbs: ArrayList<Bitmap?>? = null
    /**
     * Gates the add cell of all three grids; only updateFormState changes it, to false for
     * statuses 0 and 1 and to true for 2 and -1.
     */
    private var formEditable = false
    /**
     * Read from the is_register extra in onCreate and copied into the view model; initData reads
     * the view model copy, while the upload and delete paths read this field.
     */
    internal var isRegister = false
    private var nickname: String? = null
    private var headImg: String? = null
    private var phoneNum: String? = null
    /**
     * Uploaded video URLs kept during registration, when no account exists yet to attach them to;
     * uploadVideoUrls posts them once the session is established.
     */
    private val videoUploadUrls = mutableListOf<String>()
    var payee: String? = null
    private lateinit var binding: ActivityFemaleVerifyBinding
    /**
     * Built lazily on first use, which happens from click handlers after onCreate has finished.
     */
    private val rxPermissions: RxPermissions by lazy { RxPermissions(this) }
    /**
     * Obtained from ViewModelProvider with this activity as owner, so the same instance is
     * returned across configuration changes; the viewModel getter below only reads this lazy
     * value.
     */
    private val viewModelLazy: FemaleVerifyViewModel by lazy {
        ViewModelProvider(this)[FemaleVerifyViewModel::class.java]
    }

    private val viewModel: FemaleVerifyViewModel
        get() = viewModelLazy

    /**
     * Maps the verification status to form state. Statuses 0 and 1 disable every input and the
     * submit button and differ only in the submit label; 2 moves cursors to the end of the
     * prefilled fields and turns editing on; -1 only sets the label. Neither 2 nor -1 touches any
     * isEnabled flag, and any other value changes nothing, not even formEditable.
     */
    private fun updateFormState(status: Int) {
        when (status) {
            0 -> {
                findViewById<EditText>(R.id.et_name).isEnabled = false
                findViewById<EditText>(R.id.et_id_number).isEnabled = false
                findViewById<EditText>(R.id.et_aliplay_id).isEnabled = false
                findViewById<EditText>(R.id.et_wx).isEnabled = false
                findViewById<EditText>(R.id.et_qq).isEnabled = false
                findViewById<ImageView>(R.id.img_1).isEnabled = false
                findViewById<ImageView>(R.id.img_2).isEnabled = false
                findViewById<ImageView>(R.id.img_3).isEnabled = false
                findViewById<TextView>(R.id.tv_submit).isEnabled = false
                findViewById<TextView>(R.id.tv_submit).setText(R.string.upload_done)
                formEditable = false
            }
            1 -> {
                findViewById<EditText>(R.id.et_name).isEnabled = false
                findViewById<EditText>(R.id.et_id_number).isEnabled = false
                findViewById<EditText>(R.id.et_aliplay_id).isEnabled = false
                findViewById<EditText>(R.id.et_wx).isEnabled = false
                findViewById<EditText>(R.id.et_qq).isEnabled = false
                findViewById<ImageView>(R.id.img_1).isEnabled = false
                findViewById<ImageView>(R.id.img_2).isEnabled = false
                findViewById<ImageView>(R.id.img_3).isEnabled = false
                findViewById<TextView>(R.id.tv_submit).isEnabled = false
                findViewById<TextView>(R.id.tv_submit).setText(R.string.check_pass)
                formEditable = false
            }
            2 -> {
                // Placing the cursor after the prefilled text lets the user continue from the end
                // when correcting a failed submission.
                findViewById<EditText>(R.id.et_name).setSelection(findViewById<EditText>(R.id.et_name).text.length)
                findViewById<EditText>(R.id.et_id_number).setSelection(findViewById<EditText>(R.id.et_id_number).text.length)
                findViewById<EditText>(R.id.et_aliplay_id).setSelection(findViewById<EditText>(R.id.et_aliplay_id).text.length)
                findViewById<TextView>(R.id.tv_submit).setText(R.string.check_fail)
                formEditable = true
            }
            -1 -> {
                findViewById<TextView>(R.id.tv_submit).setText(R.string.upload_authentication)
                formEditable = true
            }
        }
    }

    /**
     * Rebuilds the gv_videos list from the server's video list. The adapter is set at once with
     * only the placeholder, and each thumbnail arrives later through LoadMyVideoThumbTask, which
     * inserts it at index 1. Network failure or a code other than 200 shows a toast and leaves the
     * old list in place.
     */
    private fun onVideoListLoaded(success: Boolean, obj: JSONObject) {
        if (!success) {
            ApplicationUtil.showToast(this, resources.getString(R.string.network_err))
            return
        }
        if (obj.optInt("code") != 200) {
            ApplicationUtil.showToast(
                this,
                obj.optString("desc", resources.getString(R.string.network_err))
            )
            return
        }
        try {
            // optJSONObject returns null when data is missing, in which case this call throws and
            // the catch below swallows the exception, leaving the grid unchanged.
            val array = obj.optJSONObject("data").optJSONArray("msg")

            myVideoThumbs = ArrayList()
            myVideoThumbs!!.add(0, null)

            if (array != null && array.length() > 0) {
                // Caps the loop at two videos: a list of five starts only two thumbnail tasks, and
                // a list of one starts one.
                for (i in 0 until if (array.length() < 2) array.length() else 2) {
                    // Each element is parsed into VideoModel only to read its url, which the task
                    // turns into a thumbnail.
                    val video = Gson().fromJson(array.getJSONObject(i).toString(), VideoModel::class.java)
                    LoadMyVideoThumbTask().execute(video.url)
                }
            }

            myVideoAdapter = VerifyMyVideoAdapter(this, myVideoThumbs)
            findViewById<GridView>(R.id.gv_videos).adapter = myVideoAdapter
            adjustGridHeight(findViewById(R.id.gv_videos))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the camera only when some app resolves the capture intent and ImageHelper supplies a
     * target file; otherwise nothing happens and no result is expected. From Android N a content
     * URI from FileProvider is passed, since file URIs may not cross app boundaries there; the
     * authority packageName.fileprovider must match a provider declared in the manifest.
     */
    private fun launchCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (cameraIntent.resolveActivity(packageManager) != null) {
            photoFile = ImageHelper.createOriginalImageFile(this)
            photoFile?.let { file ->
                photoUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                } else {
                    Uri.fromFile(file)
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                startActivityForResult(cameraIntent, PHOTO_ACTION_CAMERA_ADD_ALBUM)
            }
        }
    }

    /**
     * Requests the current user's photo list; onPhotoListLoaded replaces albumList and its adapter
     * with the response.
     */
    private fun loadPhotoList() {
        val params = AsyncHttpHelper.RequestParams()
        params.put("uid", AppUser.getInstance().user.id.toString())
        params.put("action", actionView)
        AppAsyncHttpHelper.httpsGet("/app/user/photos.php", params
        ) { success, obj -> onPhotoListLoaded(success, obj) }
    }

    /**
     * Used outside registration to prefill the form. The loading overlay shown here is hidden when
     * the response arrives, then shown again only if a thumbnail task starts. Any field missing
     * from msg leaves its view and value as they were, because every assignment is guarded by an
     * emptiness check.
     */
    private fun loadUserIdentity() {
        showLoading()
        AppAsyncHttpHelper.httpsGet(
            "/app/paycall/user_identity.php",
            null,
            object : AsyncHttpHelper.OnHttpListener<JSONObject> {
                override fun onHttpListener(httpSuccess: Boolean, obj: JSONObject) {
                    hideLoading()
                    if (!httpSuccess) {
                        ApplicationUtil.showToast(
                            this@LCFemaleVerifyActivity, resources.getString(R.string.network_err)
                        )
                        return
                    }
                    if (obj.optInt("code") != 200) {
                        ApplicationUtil.showToast(
                            this@LCFemaleVerifyActivity, obj.optString(
                                "desc", resources.getString(R.string.network_err)
                            )
                        )
                        return
                    }
                    try {
                        val data = obj.getJSONObject("data")
                        val result = data.optInt("result")
                        // With result 4 no msg fields are read: the form is set with the current
                        // verifyStatus, the photo and video lists are still fetched, and the
                        // verification grid is built empty.
                        if (result == 4) {
                            updateFormState(verifyStatus)
                            loadPhotoList()
                            loadVerifyVideos()
                            setupVerifyVideos("")
                            return
                        }

                        val msg = data.getJSONObject("msg")
                        if (!TextUtils.isEmpty(msg.optString("real_name"))) {
                            findViewById<EditText>(R.id.et_name).setText(msg.optString("real_name"))
                        }
                        if (!TextUtils.isEmpty(msg.optString("ID_number"))) {
                            findViewById<EditText>(R.id.et_id_number).setText(msg.optString("ID_number"))
                        }
                        // Maps 0, 1 and 2 to the dai_shen_he, shen_he_tong_guo and
                        // shen_he_bu_tong_guo strings; optInt yields 0 for a missing key, so an
                        // absent status shows the first string, and other values leave the label
                        // unchanged.
                        when (msg.optInt("wx_status")) {
                            0 -> findViewById<TextView>(R.id.tv_wx_status).text = getString(R.string.dai_shen_he)
                            1 -> findViewById<TextView>(R.id.tv_wx_status).text = getString(R.string.shen_he_tong_guo)
                            2 -> findViewById<TextView>(R.id.tv_wx_status).text = getString(R.string.shen_he_bu_tong_guo)
                        }
                        if (!TextUtils.isEmpty(msg.optString("whatsapp"))) {
                            viewModel.whatsapp.value = msg.optString("whatsapp")
                        }
                        when (msg.optInt("whatsapp_status")) {
                            0 -> findViewById<TextView>(R.id.tv_whatsapp_status).text = getString(R.string.dai_shen_he)
                            1 -> findViewById<TextView>(R.id.tv_whatsapp_status).text = getString(R.string.shen_he_tong_guo)
                            2 -> findViewById<TextView>(R.id.tv_whatsapp_status).text = getString(R.string.shen_he_bu_tong_guo)
                        }
                        if (!TextUtils.isEmpty(msg.optString("twitter"))) {
                            viewModel.twitter.value = msg.optString("twitter")
                        }
                        if (!TextUtils.isEmpty(msg.optString("payee_country"))) {
                            viewModel.payee_country.value = msg.getString("payee_country")
                        }
                        if (!TextUtils.isEmpty(msg.optString("bank_country"))) {
                            viewModel.bank_country.value = msg.getString("bank_country")
                        }
                        if (!TextUtils.isEmpty(msg.optString("phone"))) {
                            viewModel.phone.value = msg.getString("phone")
                        }
                        if (!TextUtils.isEmpty(msg.optString("payee_address"))) {
                            // These bank fields live on the activity, not the view model, so they
                            // are sent again by submitIdentity exactly as loaded unless the bank
                            // screen returns new values.
                            this@LCFemaleVerifyActivity.payeeAddress = msg.optString("payee_address", "")
                        }
                        if (!TextUtils.isEmpty(msg.optString("swift_code"))) {
                            this@LCFemaleVerifyActivity.swiftCode = msg.optString("swift_code", "")
                        }
                        if (!TextUtils.isEmpty(msg.optString("account_number"))) {
                            this@LCFemaleVerifyActivity.iban = msg.optString("account_number", "")
                        }
                        when (msg.optInt("twitter_status")) {
                            0 -> findViewById<TextView>(R.id.tv_twitter_status).text = getString(R.string.dai_shen_he)
                            1 -> findViewById<TextView>(R.id.tv_twitter_status).text = getString(R.string.shen_he_tong_guo)
                            2 -> findViewById<TextView>(R.id.tv_twitter_status).text = getString(R.string.shen_he_bu_tong_guo)
                        }
                        when (msg.optInt("qq_status")) {
                            0 -> findViewById<TextView>(R.id.tv_qq_status).text = getString(R.string.dai_shen_he)
                            1 -> findViewById<TextView>(R.id.tv_qq_status).text = getString(R.string.shen_he_tong_guo)
                            2 -> findViewById<TextView>(R.id.tv_qq_status).text = getString(R.string.shen_he_bu_tong_guo)
                        }
                        // Assigned before updateFormState, loadPhotoList and setupVerifyVideos
                        // because each of those builds adapters or form state from verifyStatus.
                        verifyStatus = msg.optInt("status")
                        viewModel.status.value = verifyStatus
                        updateFormState(verifyStatus)
                        loadPhotoList()
                        loadVerifyVideos()
                        // When the server sends no video_url, any value already held in videoUrl
                        // is kept and used for the thumbnail.
                        if (!TextUtils.isEmpty(msg.optString("video_url"))) {
                            videoUrl = msg.optString("video_url")
                        }

                        setupVerifyVideos(videoUrl)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        )
    }

    /**
     * Fetches the user's video list from the mailbox endpoint; onVideoListLoaded turns it into the
     * gv_videos thumbnails.
     */
    private fun loadVerifyVideos() {
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", AppUser.getInstance().user.id.toString())
        AppAsyncHttpHelper.httpsGet(
            "/app/mailbox/video_list.php", params
        ) { success, obj -> onVideoListLoaded(success, obj) }
    }

    /**
     * During registration no server data exists, so the three grids are built locally with only
     * their placeholders and the form is set to status -1. Outside registration everything comes
     * from loadUserIdentity. Only gv_verify_video has its height set here.
     */
    private fun initData() {
        if (viewModel.isRegister) {
            nickname = intent.getStringExtra("nickname")
            headImg = intent.getStringExtra("head_img")
            intent.getStringExtra("weixin_id")
            phoneNum = intent.getStringExtra("phone")
            viewModel.country.value = intent.getStringExtra("country")
            viewModel.birthday.value = intent.getStringExtra("birthday")
            viewModel.phone.value = intent.getStringExtra("phone")
            viewModel.loginType = intent.getIntExtra("loginType", 0)
            viewModel.nickname.value = nickname

            // openId is copied only when present; otherwise viewModel.openId keeps its prior
            // value, which submitRegistration sends as the token parameter.
            if (!TextUtils.isEmpty(intent.getStringExtra("openId"))) {
                val openId = intent.getStringExtra("openId")
                viewModel.openId = openId!!
            }
            albumList = ArrayList()
            albumList!!.add(0, AlbumUser())
            albumAdapter = VerifyAlbumAdapter(this, albumList, verifyStatus)
            albumAdapter!!.setOnDeleteAlbumItemListener(this)
            findViewById<GridView>(R.id.gv_photos).adapter = albumAdapter
            myVideoThumbs = ArrayList()
            myVideoThumbs!!.add(0, null)
            myVideoAdapter = VerifyMyVideoAdapter(this, myVideoThumbs)
            findViewById<GridView>(R.id.gv_videos).adapter = myVideoAdapter

            verifyVideoThumbs = ArrayList()
            verifyVideoThumbs!!.add(0, null)
            verifyVideoAdapter = VerifyVideoAdapter(this, verifyVideoThumbs, verifyStatus)
            verifyVideoAdapter!!.setOnDeleteVideoItemListener(this)
            findViewById<GridView>(R.id.gv_verify_video).adapter = verifyVideoAdapter
            adjustGridHeight(findViewById(R.id.gv_verify_video))

            updateFormState(-1)
        } else {
            loadUserIdentity()
        }
    }

    /**
     * Sets the title, back button and the three grid click handlers. Registering a click listener
     * on rl_loading makes the overlay consume taps while it is visible, and onClick has no branch
     * for it, so those taps do nothing.
     */
    private fun initView() {
        findViewById<TextView>(R.id.header_tv_title).setText(R.string.info_authentication)
        findViewById<ImageView>(R.id.header_img_btn_back).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_loading).setOnClickListener(this)

        // Only position 0, the placeholder cell, starts adding, and only while formEditable is
        // true; taps on real photos are left to the adapter.
        findViewById<GridView>(R.id.gv_photos).setOnItemClickListener { _, _, position, _ ->
            if (position == 0 && formEditable) {
                if (albumList!!.size > 6) {
                    ApplicationUtil.showToast(this@LCFemaleVerifyActivity, R.string.photo_enough)
                    return@setOnItemClickListener
                }
                // Let user pick photo from album or take a new one.
                showPhotoPicker(albumRequestCode)
            }
        }
        findViewById<GridView>(R.id.gv_videos).setOnItemClickListener { _, _, position, _ ->
            if (position == 0 && formEditable) {
                if (myVideoThumbs!!.size > 3) {
                    ApplicationUtil.showToast(this@LCFemaleVerifyActivity, R.string.video_enough)
                    return@setOnItemClickListener
                }
                // RxPermissions emits a single true only when every listed permission is granted;
                // a denial leaves the picker closed without a message.
                rxPermissions.request(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ).subscribe { granted ->
                    if (granted) {
                        pickVideo()
                    }
                }
            }
        }
        findViewById<GridView>(R.id.gv_verify_video).setOnItemClickListener { _, _, position, _ ->
            if (position == 0 && formEditable) {
                // A size above 1 means a recorded video already sits after the placeholder, so a
                // second one is refused.
                if (verifyVideoThumbs!!.size > 1) {
                    ApplicationUtil.showToast(
                        this@LCFemaleVerifyActivity, R.string.video_has_upload
                    )
                    return@setOnItemClickListener
                }
                rxPermissions.request(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ).subscribe { granted ->
                    if (granted) {
                        // The recorder's result comes back under REQUEST_VIDEO_RECORD with
                        // video_local_path and video_qiniu_path extras.
                        startActivityForResult(Intent(this, LCRecordActivity::class.java).apply {
                            flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        }, REQUEST_VIDEO_RECORD)
                    }
                }
            }
        }
        StatusBarUtil.setStatusBarDarkMode(this)
    }

    /**
     * Calls to showLoading and hideLoading are not counted, so the first hideLoading hides the
     * overlay even while other requests are still running.
     */
    private fun hideLoading() {
        findViewById<RelativeLayout>(R.id.rl_loading).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_loading).clearAnimation()
    }

    /**
     * The animation is reloaded and restarted on every call, so repeated calls simply restart it.
     */
    private fun showLoading() {
        findViewById<RelativeLayout>(R.id.rl_loading).visibility = View.VISIBLE
        val operatingAnim = AnimationUtils.loadAnimation(this, R.anim.dialog_loading)
        findViewById<ImageView>(R.id.iv_loading).startAnimation(operatingAnim)
    }

    /**
     * Submit path outside registration: reads the name, ID and phone views, the bank fields and
     * the view model values, posts them, and on code 200 shows the confirmation dialog. Failure
     * shows a toast and leaves the form as it is.
     */
    private fun submitIdentity() {
        val params = AsyncHttpHelper.RequestParams()
        params.put("real_name", findViewById<EditText>(R.id.et_name).text.toString())
        params.put("ID_number", findViewById<EditText>(R.id.et_id_number).text.toString())
        params.put("video_url", videoUrl)
        params.put("payee_country", viewModel.payee_country.value)
        params.put("payee_address", payeeAddress)
        params.put("bank_country", viewModel.bank_country.value)
        params.put("swift_code", swiftCode)
        params.put("account_number", iban)
        params.put("whatsapp",viewModel.whatsapp.value)
        params.put("twitter",viewModel.twitter.value)
        params.put("account_number", iban)
        params.put("phone", binding.etPhone.text.toString())

        showLoading()
        AppAsyncHttpHelper.httpsPost(
            "/app/paycall/user_identity_auth.php",
            params,
            object : AsyncHttpHelper.OnHttpListener<JSONObject> {
                override fun onHttpListener(httpSuccess: Boolean, obj: JSONObject) {
                    AppLog.i("aaa", "USER_IDENTITY_AUTH:$obj")
                    hideLoading()
                    if (!httpSuccess) {
                        ApplicationUtil.showToast(
                            this@LCFemaleVerifyActivity, resources.getString(R.string.network_err)
                        )
                        return
                    }
                    if (obj.optInt("code") != 200) {
                        ApplicationUtil.showToast(
                            this@LCFemaleVerifyActivity, obj.optString(
                                "desc", resources.getString(R.string.network_err)
                            )
                        )
                        return
                    }
                    showSubmitDialog()
                }
            }
        )
    }

    /**
     * Runs only from onRegisterLoginResult, after the new uid and session id are stored, because
     * each insert request reads both from AppUser and PayConfig.
     */
    private fun uploadAlbumPhotos() {
        // Starts at 1 to skip the placeholder. Each remaining entry's path is uploaded, then
        // registered on the server with the now-known uid and session id. A camera photo was
        // uploaded when taken, so its path is already the URL and is registered as it is. The
        // insert response is ignored.
        for (index in 1 until albumList!!.size) {
            try {
                // Each entry shows the overlay and each of its callbacks hides it, so the overlay
                // disappears as soon as the first entry finishes.
                showLoading()
                QiNiuManager.getInstance().token(this, false) { token ->
                    val callBack = object : QiNiuManager.UploadCallBack {
                        override fun uploadFail(error_code: Int, error_message: String) {
                            hideLoading()
                        }
                        override fun uploadSuccess(result: String) {
                            hideLoading()
                            val params = AsyncHttpHelper.RequestParams()
                            params.put("uid", "" + AppUser.getInstance().user.id)
                            params.put("session_id", PayConfig.getSESSION_ID())
                            params.put("action", actionInsert)
                            params.put("image_url", result)

                            AppAsyncHttpHelper.httpsPost(
                                "/app/user/photos.php", params
                            ) { _, _ -> }
                        }
                    }
                    // index is a fresh value in each loop pass, so every token callback reads its
                    // own entry even when callbacks arrive after the loop ends.
                    val path = albumList!![index].path!!
                    if (path.startsWith("http")) callBack.uploadSuccess(path)
                    else QiNiuManager.getInstance().uploadPic(token, "photos", path, callBack)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Posts each held URL separately with no listener, so failures are not reported and the list
     * is not cleared afterwards.
     */
    private fun uploadVideoUrls() {
        for (item in videoUploadUrls) {
            val params = AsyncHttpHelper.RequestParams()
            params.put("video_url", item)

            AppAsyncHttpHelper.httpsPost(
                "/app/mailbox/video_upload.php", params, null
            )
        }
    }

    /**
     * Shown after a successful submitIdentity; on confirm it opens MainActivity when the
     * isBack2Nav extra is set, and always closes this activity.
     */
    private fun showSubmitDialog() {
        val dialog = SubmitVerifyConfirmDialog2(this)
        dialog.setOnDialogClickListener(object : SubmitVerifyConfirmDialog2.OnDialogClickListener {
            override fun onConfirm() {
                if (intent.getBooleanExtra("isBack2Nav", false)) {
                    ApplicationUtil.jumpToActivity(
                        this@LCFemaleVerifyActivity, MainActivity::class.java, null
                    )
                }
                finish()
            }
        })
        dialog.show()
    }

    /**
     * Camera plus storage permissions must all be granted before launchCamera runs.
     */
    private fun requestCameraPermissionForCameraPicMsg() {
        rxPermissions.request(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ).subscribe { granted ->
            if (granted) {
                launchCamera()
            }
        }
    }

    private fun requestWritePermissionForGalleryPicMsg() {
        rxPermissions.request(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ).subscribe { granted ->
            if (granted) {
                val selectIntent = Intent(this, LCFemaleRegisterSelectImageActivity::class.java)
                albumList?.let {
                    // Limits the picker so the list cannot pass 7 entries: a placeholder plus two
                    // photos gives size 3, so at most 4 more may be chosen.
                    selectIntent.putExtra("max_size", 7 - it.size)
                }
                startActivityForResult(selectIntent, PHOTO_ACTION_GALLERY_ADD_ALBUM)
            }
        }
    }

    /**
     * Builds a fresh output path for compressed video in the app's external temp folder, named
     * from the current time to the second, so two calls within the same second return the same
     * path. Any exception yields null.
     */
    private fun videoDir(context: Context): String? {
        return try {
            val dateFormat = "yyyyMMddHHmmss"
            val timeStamp =
                SimpleDateFormat(dateFormat, Locale.ENGLISH).format(Date(System.currentTimeMillis()))
            val mediaStorage = context.getExternalFilesDir("temp")
            File(mediaStorage, "$timeStamp.mp4").path
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * During registration the photo exists only locally, so it is removed from albumList and a new
     * adapter is set. Otherwise the delete goes to the server and the grid changes only after the
     * list is reloaded.
     */
    override fun deleteAlbumItem(position: Int) {
        if (isRegister) {
            albumList!!.removeAt(position)
            albumAdapter = VerifyAlbumAdapter(this, albumList, verifyStatus)
            albumAdapter!!.setOnDeleteAlbumItemListener(this)
            findViewById<GridView>(R.id.gv_photos).adapter = albumAdapter
        } else {
            deletePhoto(position)
        }
    }

    /**
     * Removes the entry locally only; no request is sent.
     */
    override fun deleteVideoItem(position: Int) {
        verifyVideoThumbs?.removeAt(position)
        verifyVideoAdapter!!.notifyDataSetChanged()
        findViewById<GridView>(R.id.gv_verify_video).adapter = verifyVideoAdapter
    }

    /**
     * Any result other than RESULT_OK is ignored for every request code, including the bank
     * screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_VIDEO_RECORD -> {
                data ?: return
                val localVideoPath = data.getStringExtra("video_local_path")
                // videoUrl is replaced by the recorder's extra even when no local path is
                // returned, in which case no thumbnail is added.
                videoUrl = data.getStringExtra("video_qiniu_path")
                if (!TextUtils.isEmpty(localVideoPath)) {
                    // extractFirstFrame runs here on the main thread and throws if no frame can be
                    // read at 1 ms.
                    val thumbnail = extractFirstFrame(localVideoPath!!)
                    verifyVideoThumbs?.add(1, thumbnail)
                    verifyVideoAdapter!!.notifyDataSetChanged()
                    findViewById<GridView>(R.id.gv_verify_video).adapter = verifyVideoAdapter
                }
            }

            PHOTO_ACTION_GALLERY_ADD_ALBUM -> {
                data ?: return
                // Throws if the selector returns no EXTRA_RESULT list.
                val localImages = data.getParcelableArrayListExtra<Image>("EXTRA_RESULT")!!
                selectedImages.clear()
                selectedImages.addAll(localImages)
                for (image in selectedImages) {
                    // Outside registration the account exists, so each photo is uploaded and
                    // recorded at once, as a camera photo is.
                    if (!isRegister) {
                        uploadPhoto(Uri.fromFile(File(image.path!!)))
                        continue
                    }
                    val albumUser = AlbumUser()
                    albumUser.status = "1"
                    albumUser.thumb = image.path
                    albumUser.path = image.path
                    // Each image is inserted at index 1, so later picks appear first: picking A
                    // then B yields placeholder, B, A.
                    albumList!!.add(1, albumUser)
                    albumAdapter!!.notifyDataSetChanged()
                    // mainHandler is set at the end of onCreate, so it exists by the time any
                    // result arrives.
                    mainHandler!!.post { refreshPhotoGrid() }
                }
            }

            PHOTO_ACTION_CAMERA_ADD_ALBUM -> {
                // The data intent is not read because the camera wrote straight to photoFile. Its
                // path is wrapped in a Uri for ImageHelper.compressOriginalImage, and uploadPhoto
                // later uses only the returned Uri's path.
                val uri =
                    ImageHelper.compressOriginalImage(this, Uri.parse(photoFile!!.absolutePath))!!
                uploadPhoto(uri)
            }

            LCDueBankActivity.REQUEST_BANK_INFO -> {
                // data is required here; a missing intent throws. Missing keys set the matching
                // fields to null.
                val bundle = data!!.extras
                payee = bundle?.getString("payee")
                payeeAddress = bundle?.getString("payeeAddress")
                bankAddress = bundle?.getString("bankAddress")
                swiftCode = bundle?.getString("swiftCode")
                iban = bundle?.getString("iban")
                phoneNum = bundle?.getString("phoneNum")
                viewModel.payee_country.value = bundle?.getString("payee_country")
                viewModel.bank_country.value = bundle?.getString("bank_country")
            }

            REQUEST_VIDEO_SELECT -> {
                data ?: return
                var file: File? = null
                var videoPath: String? = null
                // Before Android Q the picked URI is resolved to a file path through the
                // MediaStore DATA column; from Q on the content is copied into the app's external
                // files with an mp4 extension and that copy is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val filePathColumn = arrayOf(MediaStore.MediaColumns.DATA)
                    val cursor =
                        contentResolver.query(data.data!!, filePathColumn, null, null, null)
                            ?: return
                    cursor.moveToFirst()
                    val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                    if (columnIndex == -1) {
                        cursor.close()
                        return
                    }
                    videoPath = cursor.getString(columnIndex)
                    cursor.close()
                    file = File(videoPath)
                } else {
                    data.data?.let {
                        videoPath = ApplicationUtils.copyUri2ExternalFilesDir(this@LCFemaleVerifyActivity,
                            it,
                            "mp4")
                        file = File(videoPath!!)
                    }
                }
                if (file == null || !file!!.exists()) {
                    ApplicationUtil.showToast(
                        this@LCFemaleVerifyActivity, getString(R.string.video_not_local)
                    )
                    return
                }
                val fileName = file?.name
                // Takes the text after the last dot; with no dot, lastIndexOf returns -1 and the
                // whole name is taken, so a file named clip is rejected while clip.MP4 becomes mp4
                // and passes.
                val extenName = fileName?.substring(
                    fileName.lastIndexOf(".") + 1, file!!.name.length
                )
                val ext: String = extenName!!.lowercase()
                if (!"mp4".equals(ext)) {
                    ApplicationUtil.showToast(
                        this@LCFemaleVerifyActivity, getString(R.string.only_support_mp4)
                    )
                    return
                }

                // The player is used only to read the duration and is released on both paths
                // before any further return.
                val player = MediaPlayer()
                try {
                    player.setDataSource(videoPath!!)
                    player.prepare()
                    val duration = player.duration
                    AppLog.e("aaa", "duration:$duration")
                    player.release()
                    // MediaPlayer reports milliseconds, so clips up to 60,999 ms are accepted. A
                    // video that cannot be prepared goes no further.
                    if (duration >= 61000) {
                        ApplicationUtil.showToast(
                            this@LCFemaleVerifyActivity, getString(R.string.must_within_60s)
                        )
                        return
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    player.release()
                    ApplicationUtil.showToast(
                        this@LCFemaleVerifyActivity, getString(R.string.only_support_mp4)
                    )
                    return
                }

                AppLog.e("aaa", "file.length:${file!!.length()}")
                // Videos larger than 8 MB are compressed before upload
                if (file!!.length() / 1024 / 1024 > 8) {
                    // Both divisions truncate, so the test is true only from 9 MiB (9,437,184
                    // bytes) up; a file of 9,437,183 bytes gives 8 and goes to the upload screen
                    // uncompressed.
                    compressAndUpload(videoPath)
                } else {
                    // is_compress tells LCVideoUploadActivity that this file was not compressed,
                    // and is_register is passed on unchanged; its result returns under
                    // REQUEST_VIDEO_UPLOAD.
                    val intent = Intent(this@LCFemaleVerifyActivity, LCVideoUploadActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("video_path", videoPath)
                    bundle.putBoolean("is_compress",false)
                    bundle.putBoolean("is_register", isRegister)
                    intent.putExtras(bundle)
                    startActivityForResult(intent, REQUEST_VIDEO_UPLOAD)
                }
            }

            // Adds a thumbnail for the uploaded video at index 1. Only during registration is the
            // returned video_url kept for uploadVideoUrls; otherwise nothing beyond the thumbnail
            // is recorded here.
            REQUEST_VIDEO_UPLOAD -> {
                data ?: return
                val localVideoPath = data.getStringExtra("local_url")
                if (!TextUtils.isEmpty(localVideoPath)) {
                    val thumbnail = extractFirstFrame(localVideoPath!!)
                    myVideoThumbs?.add(1, thumbnail)
                    myVideoAdapter!!.notifyDataSetChanged()
                    if (isRegister) {
                        val qiNiuUrl = data.getStringExtra("video_url")
                        if (qiNiuUrl != null) {
                            videoUploadUrls.add(qiNiuUrl)
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Back follows the same route as the header back button.
     */
    override fun onBackPressed() {
        navigateBack()
    }

    /**
     * Routes taps from views bound to this listener: submit starts validation, the bank row opens
     * LCDueBankActivity with the current bank values and status, and the statement row opens
     * LCProtocolActivity.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_submit -> validateSubmission()
            R.id.cl_bank -> LCDueBankActivity.start(
                this,
                payee,
                payeeAddress,
                bankAddress,
                swiftCode,
                iban,
                phoneNum,
                verifyStatus,
                viewModel.payee_country.value,
                viewModel.bank_country.value
            )
            R.id.header_img_btn_back -> navigateBack()
            R.id.tv_statement -> {
                val bundle = Bundle()
                bundle.putString("PROTOCO_TITLE", getString(R.string.statement))
                bundle.putInt("PROTOCO_TYPE", 6)
                ApplicationUtil.jumpToActivity(this, LCProtocolActivity::class.java, bundle)
            }
        }
    }

    /**
     * Binding is created first so the view model and lifecycle owner are attached before any view
     * is looked up. isRegister must be set before initData, which reads the view model copy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_female_verify)
        binding.viewModel = viewModel
        binding.lifecycleOwner = this
        isRegister = intent.getBooleanExtra("is_register", false)
        viewModel.isRegister = isRegister
        if (!isRegister) {
            // finish() only schedules closing; initView and initData below still run in this call.
            if (AppUser.getInstance().user.sex == 1) {
                finish()
            }
        }
        initView()
        initData()
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Opens the system picker over external video; the chosen URI returns under
     * REQUEST_VIDEO_SELECT.
     */
    private fun pickVideo() {
        startActivityForResult(
            Intent(
                Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            ), REQUEST_VIDEO_SELECT
        )
    }

    /**
     * Registration submit, called only with the timestamp returned by fetchTimestamp; the
     * signature is derived from that timestamp by ApplicationUtil.getRegisterSignature. Nickname,
     * weixin and qq are sent only when non-empty, and country is required because a null value
     * throws before the request is sent.
     */
    private fun submitRegistration(timestamp: Long) {
        val signature = ApplicationUtil.getRegisterSignature(timestamp)

        val params = AsyncHttpHelper.RequestParams()
        if (!TextUtils.isEmpty(nickname)) {
            params.put("nickname", nickname)
        }
        // The trim predicate drops leading and trailing characters up to and including space, so a
        // value of tab, space, Ann, newline becomes Ann.
        val realName = findViewById<EditText>(R.id.et_name).text.toString().trim { it <= ' ' }
        params.put("real_name", realName)
        val IDNumber = findViewById<EditText>(R.id.et_id_number).text.toString().trim { it <= ' ' }
        params.put("ID_number", IDNumber)
        val weixinId = findViewById<EditText>(R.id.et_wx).text.toString().trim { it <= ' ' }
        if (!TextUtils.isEmpty(weixinId)) {
            params.put("weixin", weixinId)
        }
        val qqId = findViewById<EditText>(R.id.et_qq).text.toString().trim { it <= ' ' }
        if (!TextUtils.isEmpty(qqId)) {
            params.put("qq", qqId)
        }
        params.put("video_url", videoUrl)
        params.put("birthday", birthday)
        params.put("sex", "2")
        params.put("head_img", headImg)
        params.put("phone", phoneNum)
        params.put("timestamp", "" + timestamp)
        params.put("signature", signature)
        params.put("payee_country", viewModel.payee_country.value)
        params.put("payee_address", payeeAddress)
        params.put("bank_country", viewModel.bank_country.value)
        params.put("swift_code", swiftCode)
        params.put("account_number", iban)
        params.put("whatsapp",viewModel.whatsapp.value)
        params.put("twitter",viewModel.twitter.value)
        params.put("account_number", iban)
        params.put("phone", binding.etPhone.text.toString())
        params.put("type", viewModel.loginType.toString())
        params.put("token", viewModel.openId)
        params.put("country", viewModel.country.value!!)
        AppAsyncHttpHelper.httpsPost(
            "/app/paycall/user_register_identity.php", params
        ) { httpSuccess, obj -> onRegisterCallback(httpSuccess, obj) }
    }

    /**
     * Stores the new account's id, password and session in AppUser, writes sex 2, saves, copies
     * the session id into PayConfig and then opens the session. A missing id throws, which hides
     * the overlay and stops the chain.
     */
    private fun saveRegisterInfo(obj: JSONObject) {
        try {
            val uid = obj.getInt("id")
            val uPassword = obj.optString("password")
            val sessionId = obj.optString("session_id")
            AppUser.getInstance().user.id = uid
            AppUser.getInstance().user.sessionId = sessionId
            AppUser.getInstance().user.password = uPassword
            AppUser.getInstance().user.sex = 2
            AppUser.getInstance().saveUser()

            PayConfig.setSESSION_ID(sessionId)
            checkSession(uid)
        } catch (e: Exception) {
            hideLoading()
            e.printStackTrace()
        }
    }

    /**
     * Compresses the chosen video into a new file from videoDir, reporting through
     * CompressVideoListener, which receives the progress dialog, the output path and an intent for
     * LCVideoUploadActivity. An empty path does nothing.
     */
    private fun compressAndUpload(path: String?) {
        val intent = Intent(this@LCFemaleVerifyActivity, LCVideoUploadActivity::class.java)
        val dialog = CompressProgressDialog(this)
        if (!TextUtils.isEmpty(path)) {
            val outPath = videoDir(this)
            VideoCompress.compressVideoLow(
                path,
                outPath,
                CompressVideoListener(dialog, outPath, this, intent)
            )
        }
    }

    /**
     * Uploads one image file. During registration the resulting URL is only added to albumList, to
     * be registered later by uploadAlbumPhotos; otherwise it is registered right away and
     * onPhotoAdded adds it to the grid. In registration this is reached only from the camera
     * branch.
     */
    private fun uploadPhoto(fileUri: Uri?) {
        try {
            showLoading()
            QiNiuManager.getInstance().token(this) { token ->

                QiNiuManager.getInstance().uploadPic(token,
                    "photos",
                    fileUri!!.path,
                    object : QiNiuManager.UploadCallBack {
                        override fun uploadFail(error_code: Int, error_message: String) {
                            hideLoading()
                            ApplicationUtil.showToast(
                                this@LCFemaleVerifyActivity, R.string.get_image_fail
                            )
                        }

                        // Outside registration the overlay stays up until onPhotoAdded hides it.
                        override fun uploadSuccess(result: String) {
                            if (isRegister) {
                                hideLoading()
                                val albumUser = AlbumUser()
                                albumUser.uid = AppUser.getInstance().user.id.toString()
                                albumUser.status = "1"
                                albumUser.thumb = result
                                albumUser.path = result
                                albumList!!.add(1, albumUser)
                                mainHandler!!.post { refreshPhotoGrid() }
                            } else {
                                val params = AsyncHttpHelper.RequestParams()
                                params.put("uid", "" + AppUser.getInstance().user.id)
                                params.put("session_id", PayConfig.getSESSION_ID())
                                params.put("action", actionInsert)
                                params.put("image_url", result)

                                AppAsyncHttpHelper.httpsPost(
                                    "/app/user/photos.php", params
                                ) { success, obj -> onPhotoAdded(success, obj) }
                            }
                        }
                    })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the verification grid with only its placeholder. A non-empty URL starts a thumbnail
     * task that hides the overlay when it ends; an empty or null URL hides it at once.
     */
    private fun setupVerifyVideos(url: String?) {
        verifyVideoThumbs = ArrayList()
        verifyVideoThumbs!!.add(0, null)

        verifyVideoAdapter = VerifyVideoAdapter(this, verifyVideoThumbs, verifyStatus)
        verifyVideoAdapter!!.setOnDeleteVideoItemListener(this)
        findViewById<GridView>(R.id.gv_verify_video).adapter = verifyVideoAdapter
        adjustGridHeight(findViewById(R.id.gv_verify_video))

        if (!TextUtils.isEmpty(url)) {
            LoadVerifyVideoThumbTask().execute(url)
        } else {
            hideLoading()
        }
    }

    /**
     * Reads a frame at 1000000 / 1000 = 1000 microseconds. The map overload of setDataSource
     * accepts a URL, and the empty header map adds no request headers. Only
     * IllegalArgumentException is caught, in which case null is returned; the retriever is
     * released on every path.
     */
    private fun extractVideoFrame(video: String?): Bitmap? {
        if (video == null) {
            return null
        } else {
            var thumbnail: Bitmap? = null
            val retriever = MediaMetadataRetriever()
            try {
                val header = HashMap<String, String>()
                retriever.setDataSource(video, header)
                thumbnail = retriever.getFrameAtTime(1000000 / 1000)
            } catch (ex: IllegalArgumentException) {
                ex.printStackTrace()
            } finally {
                retriever.release()
            }
            return thumbnail
        }
    }

    /**
     * Sends the id of the entry at position; onPhotoDeleteResult reloads the whole list rather
     * than removing the row locally.
     */
    private fun deletePhoto(position: Int) {
        if (albumList!!.size == 0 || albumList == null) {
            ApplicationUtil.showToast(this, R.string.no_image_delete)
            return
        }
        showLoading()
        val params = AsyncHttpHelper.RequestParams()
        params.put("uid", AppUser.getInstance().user.id.toString())
        params.put("action", actionDelete)
        params.put("id", albumList!![position].id + "")
        AppAsyncHttpHelper.httpsPost(
            "/app/user/photos.php", params
        ) { httpSuccess, obj -> onPhotoDeleteResult(httpSuccess, obj) }
    }

    /**
     * Checks run in order and stop at the first failure: at least six photos, at least two videos
     * when that list exists, one recorded video, and the ticked statement. Only then does
     * registration start the timestamp chain or the other mode call submitIdentity.
     */
    private fun validateSubmission() {
        if (albumList!!.size < 7) {
            ApplicationUtil.showToast(this, R.string.wrong_image_count)
            return
        }

        myVideoThumbs?.let {
            if (it.size < 3) {
                ApplicationUtil.showToast(this, R.string.upload_two_videos)
                return
            }
        }

        if (verifyVideoThumbs!!.size < 2) {
            ApplicationUtil.showToast(this, R.string.wrong_video)
            return
        }

        val checkBox = findViewById<CheckBox>(R.id.cb_statement)
        if (!checkBox.isChecked) {
            ApplicationUtil.showToast(this, R.string.allow_statement)
            return
        }

        if (isRegister) {
            fetchTimestamp()
        } else {
            submitIdentity()
        }
    }

    /**
     * The first item, index 0, asks for camera permissions and the second for storage; each then
     * opens its own source.
     */
    private fun showPhotoPicker(requestCode: Int) {
        PhotoDialog(this).setTitle(getString(R.string.pick_photo)).setItems(
            arrayOf(
                getString(R.string.take_photo), getString(R.string.photo)
            )
        ).setOnActionClickListener { which ->
            if (which == 0) {
                requestCameraPermissionForCameraPicMsg()
            } else {
                requestWritePermissionForGalleryPicMsg()
            }
        }.show()
    }

    /**
     * Opens a session for the new uid, sending the network type and device model;
     * onRegisterLoginResult receives the login data.
     */
    private fun checkSession(uid: Int) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("uid", "" + uid)
        params.put("network_state", "" + AppUtil.getNetWorkType(this))
        params.put("phone_brand", "" + Build.MODEL)

        AppAsyncHttpHelper.httpsGet(
            "/app/user/session.php", params
        ) { httpSuccess, obj -> onRegisterLoginResult(httpSuccess, obj) }
    }

    /**
     * Runs synchronously on the caller's thread; the !! throws when no frame exists at 1000
     * microseconds, and the finally releases the retriever either way.
     */
    private fun extractFirstFrame(videoPath: String): Bitmap {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(videoPath)

            return mmr.getFrameAtTime(1000)!!
        } finally {
            mmr.release()
        }
    }

    /**
     * Setting the adapter again after notify and recomputing the height makes the grid grow when a
     * row is added.
     */
    private fun refreshPhotoGrid() {
        albumAdapter!!.notifyDataSetChanged()
        findViewById<GridView>(R.id.gv_photos).adapter = albumAdapter
        adjustGridHeight(findViewById(R.id.gv_photos))
    }

    /**
     * commit writes the preference synchronously before returning.
     */
    private fun saveLoginPhone(phone: String) {
        val settings = AppUser.getInstance().settings
        val editor = settings.edit()
        editor.putString("login_phone", phone)
        editor.commit()
    }

    /**
     * With isBack2Nav set this opens LCNavActivity without finishing this activity; otherwise it
     * only finishes.
     */
    private fun navigateBack() {
        if (intent.getBooleanExtra("isBack2Nav", false)) {
            ApplicationUtil.jumpToActivity(this, LCNavActivity::class.java, null)
        } else {
            finish()
        }
    }

    /**
     * Replaces albumList with the placeholder followed by the server entries in server order,
     * appended rather than inserted at index 1. Each field is read with getString, so one missing
     * key throws, leaves the old adapter on screen and only logs. The empty case does not
     * recompute the grid height.
     */
    private fun onPhotoListLoaded(success: Boolean, obj: JSONObject) {
        if (!success) {
            ApplicationUtil.showToast(this, resources.getString(R.string.network_err))
            return
        }
        if (obj.optInt("code") != 200) {
            ApplicationUtil.showToast(
                this, obj.optString(
                    "desc", resources.getString(R.string.network_err)
                )
            )
            return
        }
        try {
            val dataObject = obj.getJSONObject("data")
            val msgArray = dataObject.getJSONArray("msg")
            albumList = ArrayList()
            albumList!!.add(0, AlbumUser())
            if (msgArray == null || msgArray.length() == 0) {
                albumAdapter = VerifyAlbumAdapter(this, albumList, verifyStatus)
                albumAdapter!!.setOnDeleteAlbumItemListener(this)
                findViewById<GridView>(R.id.gv_photos).adapter = albumAdapter
            } else {
                for (i in 0 until msgArray.length()) {
                    val albumUser = AlbumUser()
                    val itemObject = msgArray.getJSONObject(i)
                    albumUser.id = itemObject.getString("id")
                    albumUser.uid = AppUser.getInstance().user.id.toString()
                    albumUser.name = itemObject.getString("name")
                    albumUser.path = itemObject.getString("path")
                    albumUser.thumb = itemObject.getString("thumb")
                    albumUser.ctime = itemObject.getString("ctime")
                    albumUser.hits = itemObject.getString("hits")
                    albumUser.status = itemObject.getString("status")
                    albumList?.add(albumUser)
                }
                albumAdapter = VerifyAlbumAdapter(this, albumList, verifyStatus)
                albumAdapter!!.setOnDeleteAlbumItemListener(this)
                findViewById<GridView>(R.id.gv_photos).adapter = albumAdapter
                adjustGridHeight(findViewById(R.id.gv_photos))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * On result 1 the loading overlay stays visible because saveRegisterInfo continues the chain.
     * msg is read before result is checked, so a failed result without msg lands in the catch and
     * shows the network error instead of desc.
     */
    private fun onRegisterCallback(success: Boolean, obj: JSONObject) {
        if (!success) {
            hideLoading()
            ApplicationUtil.showToast(this, resources.getString(R.string.network_err))
            return
        }
        if (obj.optInt("code") != 200) {
            hideLoading()
            ApplicationUtil.showToast(
                this, obj.optString(
                    "desc", resources.getString(R.string.network_err)
                )
            )
            return
        }
        try {
            val data = obj.getJSONObject("data")
            val msg = data.getJSONObject("msg")
            val result = data.optInt("result")
            if (result == 1) {
                saveRegisterInfo(msg)
                // loginType 4, 5 and 7 map to facebook, google and twitter; every other value is
                // reported as phone.
                val eventName = when (viewModel.loginType) {
                    4 -> "facebook"
                    5 -> "google"
                    7 -> "twitter"
                    else -> "phone"
                }
                Tracker.sendEvent(Tracker.Event(8).addCustom("registration_method", eventName)
                    .addCustom("sex", "girl"))
            } else {
                hideLoading()
                ApplicationUtil.showToast(
                    this, obj.optString("desc", resources.getString(R.string.network_err))
                )
            }
        } catch (e: Exception) {
            hideLoading()
            ApplicationUtil.showToast(this, resources.getString(R.string.network_err))
            e.printStackTrace()
        }
    }

    private fun onPhotoDeleteResult(success: Boolean, obj: JSONObject) {
        if (!success) {
            hideLoading()
            ApplicationUtil.showToast(this, resources.getString(R.string.network_err))
            return
        }
        if (obj.optInt("code") != 200) {
            hideLoading()
            ApplicationUtil.showToast(
                this, obj.optString(
                    "desc", resources.getString(R.string.network_err)
                )
            )
            return
        }
        hideLoading()
        loadPhotoList()
    }

    /**
     * Last step of registration: stores and activates the login, starts the WebSocket login, and
     * then uploads the held photos and video URLs, which need the stored session. The confirm
     * dialog then sends users with a phone entered to MainActivity after saving it, and others to
     * LCBindPhoneActivity with isBack2Nav set.
     */
    private fun onRegisterLoginResult(success: Boolean, obj: JSONObject) {
        if (!success) {
            hideLoading()
            ApplicationUtil.showToast(this, resources.getString(R.string.network_err))
            return
        }
        if (obj.optInt("code") != 200) {
            hideLoading()
            ApplicationUtil.showToast(
                this, obj.optString(
                    "desc", resources.getString(R.string.network_err)
                )
            )
            return
        }
        try {
            val login = obj.getJSONObject("data").getJSONObject("login")
            AppUser.getInstance().parseUser(login)
            AppUser.getInstance().saveUser()
            AppUser.getInstance().setLogin(true)

            WebSocketUtil.getInstance().login()
            uploadAlbumPhotos()
            uploadVideoUrls()

            val dialog = SubmitVerifyConfirmDialog2(this)
            dialog.setOnDialogClickListener(object : SubmitVerifyConfirmDialog2.OnDialogClickListener {
                override fun onConfirm() {
                    // Jump to bind phone page if need.
                    if (!TextUtils.isEmpty(binding.etPhone.text.toString())) {
                        saveLoginPhone(binding.etPhone.text.toString())
                        ApplicationUtil.jumpToActivity(
                            this@LCFemaleVerifyActivity, MainActivity::class.java, null
                        )
                    } else {
                        val bundle = Bundle()
                        bundle.putBoolean("isBack2Nav", true)
                        ApplicationUtil.jumpToActivity(
                            this@LCFemaleVerifyActivity, LCBindPhoneActivity::class.java, bundle
                        )
                    }
                    finish()
                }
            })
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The photo is added only when the server reports result 1; its server id is stored so
     * deletePhoto can send it later.
     */
    private fun onPhotoAdded(success: Boolean, obj: JSONObject) {
        AppLog.e("aaa", "USER_PHOTOS:$obj")
        hideLoading()
        if (!success) {
            ApplicationUtil.showToast(this, resources.getString(R.string.network_err))
            return
        }
        if (obj.optInt("code") != 200) {
            ApplicationUtil.showToast(
                this, obj.optString(
                    "desc", resources.getString(R.string.network_err)
                )
            )
            return
        }
        try {
            val data = obj.getJSONObject("data")
            val result = data.optInt("result", -1)
            if (result != 1) {
                ApplicationUtil.showToast(this, R.string.upload_image_fail)
                return
            }
            val msgObject  = data.getJSONObject("msg")
            val albumUser = AlbumUser()
            albumUser.uid = AppUser.getInstance().user.id.toString()
            albumUser.status = "1"
            albumUser.id = msgObject.optString("id", "")
            albumUser.thumb = msgObject.optString("thumb", "")
            albumUser.path = msgObject.optString("path", "")

            // Inserted at index 1, so the newest photo appears first after the add cell.
            albumList!!.add(1, albumUser)
            albumAdapter!!.notifyDataSetChanged()
            findViewById<GridView>(R.id.gv_photos).adapter = albumAdapter
            adjustGridHeight(findViewById(R.id.gv_photos))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Rows are the item count divided by numColumns, rounded up, and each row is a quarter of the
     * screen width less 30dp. Example: 7 items in 4 columns give 1 row plus 1 for the remainder,
     * so 2; on a 1080 px screen where 30dp is 90 px each row is 990 / 4 = 247 px, making the grid
     * 494 px tall.
     */
    private fun adjustGridHeight(gridView: GridView) {
        val listAdapter = gridView.adapter ?: return
        val gridColumn = gridView.numColumns
        var rowCount = listAdapter.count / gridColumn
        rowCount = if (listAdapter.count % gridColumn > 0) rowCount + 1 else rowCount

        var totalHeight = 0
        totalHeight += (rowCount * ((ApplicationUtil.getScreenWidth(this) -
                ApplicationUtil.dip2px(30f).toInt()) / 4))
        val params = gridView.layoutParams
        params.height = totalHeight
        gridView.layoutParams = params
    }

    /**
     * First step of registration; on success it keeps the overlay up and passes the server
     * timestamp to submitRegistration. Failures hide the overlay and show a toast.
     */
    private fun fetchTimestamp() {
        showLoading()
        AppAsyncHttpHelper.httpsGet("/app/user/timestamp.php", null,
            object : AsyncHttpHelper.OnHttpListener<JSONObject> {
                override fun onHttpListener(httpSuccess: Boolean, obj: JSONObject) {
                    if (!httpSuccess) {
                        hideLoading()
                        ApplicationUtil.showToast(
                            this@LCFemaleVerifyActivity, resources.getString(R.string.network_err)
                        )
                        return
                    }
                    if (obj.optInt("code") != 200) {
                        hideLoading()
                        ApplicationUtil.showToast(
                            this@LCFemaleVerifyActivity, obj.optString(
                                "desc", resources.getString(R.string.network_err)
                            )
                        )
                        return
                    }
                    val data = obj.optJSONObject("data")
                    val timestamp = data.optLong("timestamp")
                    submitRegistration(timestamp)
                }

            })
    }

    /**
     * Decodes the frame on a background thread and inserts it at index 1 on the main thread. The
     * overlay is hidden even when no frame was read.
     */
    private inner class LoadVerifyVideoThumbTask : AsyncTask<String, Void, Bitmap>() {
        override fun doInBackground(vararg videos: String): Bitmap? {
            return extractVideoFrame(videos[0])
        }

        override fun onPostExecute(thumbnail: Bitmap?) {
            if (thumbnail != null) {
                verifyVideoThumbs?.add(1, thumbnail)
                verifyVideoAdapter!!.notifyDataSetChanged()
                findViewById<GridView>(R.id.gv_verify_video).adapter = verifyVideoAdapter
            }
            hideLoading()
        }
    }

    /**
     * AsyncTask.execute runs tasks one after another, and each result is inserted at index 1, so
     * two videos requested in list order end up in reverse order: placeholder, second, first.
     */
    private inner class LoadMyVideoThumbTask : AsyncTask<String, Void, Bitmap>() {
        override fun doInBackground(vararg videos: String): Bitmap? {
            return extractVideoFrame(videos[0])
        }

        override fun onPostExecute(thumbnail: Bitmap?) {
            if (thumbnail != null) {
                myVideoThumbs?.add(1, thumbnail)
                myVideoAdapter!!.notifyDataSetChanged()
                findViewById<GridView>(R.id.gv_videos).adapter = myVideoAdapter
            }
            hideLoading()
        }
    }

    companion object {
        /**
         * onActivityResult switches on these request codes, so they must stay distinct from each
         * other and from LCDueBankActivity.REQUEST_BANK_INFO.
         */
        const val REQUEST_VIDEO_RECORD = 64
        const val REQUEST_VIDEO_SELECT = 65
        const val REQUEST_VIDEO_UPLOAD = 66
        /**
         * Both album request codes feed albumList: the camera path always uploads before adding,
         * while the gallery path adds local paths only during registration.
         */
        const val PHOTO_ACTION_CAMERA_ADD_ALBUM = 33
        const val PHOTO_ACTION_GALLERY_ADD_ALBUM = 34
    }
}
