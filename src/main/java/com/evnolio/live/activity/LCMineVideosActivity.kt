/*
 * Lists the signed-in user's uploaded videos in a grid and lets them pick a local video to upload.
 * The list is fetched again on every resume. Its result replaces videoList, which the grid's click
 * listener also reads. The upload flow runs in a fixed order: the storage permission is requested,
 * then the system picker opens with request code 102. onActivityResult then resolves the file,
 * checks that it is an mp4 clip shorter than 61 seconds, and either opens the upload screen
 * directly or compresses the file first. Compression is used when the file is 9 MiB or larger.
 */
package com.evnolio.live.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.cj.lib.app.util.AppLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.iceteck.silicompressorr.VideoCompress
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.adatper.ProfileVideoAdapter
import com.evnolio.live.bean.VideoModel
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.ApplicationUtils
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.StatusBarUtil
import com.evnolio.live.widget.CompressProgressDialog
import com.tbruyelle.rxpermissions3.RxPermissions

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LCMineVideosActivity : BaseActivity(), View.OnClickListener {

    companion object

    /**
     * Built lazily, so RxPermissions is only created when the first upload click needs it.
     */
    private val rxPermissions by lazy { RxPermissions(this) }

    /**
     * Replaced on each successful load; the grid click hands this same list and the tapped
     * position to the player, so both must come from the same load.
     */
    private var videoList: List<VideoModel>? = null
    private var adapter: ProfileVideoAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_videos)
        pageName = "我的视频"
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here refreshes the grid after returning from the player or the upload screen.
        loadVideos()
    }

    private fun initView() {
        findViewById<View>(com.evnolio.chatlite.R.id.header_img_btn_back)
            .setOnClickListener(this)
        findViewById<GridView>(R.id.gv_mine_video)
            .setOnItemClickListener { parent, view, position, id ->
                LCVideoActivity.start(
                    this,
                    videoList,
                    position,
                    AppUser.getInstance().user.getId()
                )
            }
        findViewById<TextView>(R.id.header_tv_confirm)
            .setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_upload).setOnClickListener(this)
        // initStatusBarColor returns 0 in this class, so the else branch, setCustomStatusBar, is
        // the one that runs.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor())
        } else {
            setCustomStatusBar()
        }
        StatusBarUtil.setStatusBarDarkMode(this)

        findViewById<TextView>(R.id.header_tv_title).setText(R.string.mine_video)
        findViewById<TextView>(R.id.header_tv_confirm).setText(R.string.upload_video)
        findViewById<TextView>(R.id.header_tv_confirm).setVisibility(View.VISIBLE)
    }

    private fun loadVideos() {
        val params = AsyncHttpHelper.RequestParams().apply {
            put("user_id", AppUser.getInstance().uid)
        }
        // On failure only a toast is shown, and the grid keeps whatever it showed before.
        AppAsyncHttpHelper.httpsGet("/app/mailbox/video_list.php", params) { isSucc, responseJson ->
            if (!isSucc) {
                ApplicationUtil.showToast(this, getString(R.string.network_err))
                return@httpsGet
            }
            // If data or msg is absent, dataMsg is null and its toString is "null". Gson parses
            // that to a null list, which falls into the empty-state branch below.
            val data = responseJson?.optJSONObject("data")
            val dataMsg = data?.optJSONArray("msg")
            videoList = Gson().fromJson(
                dataMsg.toString(),
                object : TypeToken<List<VideoModel>>() {}.type
            )
            if (videoList != null && videoList!!.size > 0) {
                findViewById<GridView>(R.id.gv_mine_video).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rl_no_video).visibility = View.GONE
                // A new adapter is built on each successful load instead of updating the old one.
                adapter = ProfileVideoAdapter(videoList, this, 1)
                findViewById<GridView>(R.id.gv_mine_video).setAdapter(adapter)
            } else {
                findViewById<GridView>(R.id.gv_mine_video).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rl_no_video).visibility = View.VISIBLE
            }
        }
    }

    private fun requestStoragePermission() {
        // A denied permission ends the flow without any message.
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe { granted ->
                if (granted) {
                    pickVideo()
                }
            }
    }

    fun initStatusBarColor(): Int {
        return 0
    }

    fun setCustomStatusBar() {
        // On API levels above KITKAT, status_bar_view is sized to the status bar height so the
        // header sits below the immersive status bar.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            val statusHeight = StatusBarUtil.getStatusBarHeight(this)
            findViewById<View>(R.id.status_bar_view).visibility = View.VISIBLE
            val layoutParams =
                findViewById<View>(R.id.status_bar_view).layoutParams as LinearLayout.LayoutParams
            layoutParams.height = statusHeight
            findViewById<View>(R.id.status_bar_view).requestLayout()
            StatusBarUtil.immersiveStatusBar(this, 0f)
        }
    }

    override fun onClick(view: View) {
        when (view.getId()) {
            com.evnolio.chatlite.R.id.header_img_btn_back -> {
                finish()
            }
            // The header confirm text and the upload icon both start the same permission-then-pick
            // flow.
            com.evnolio.chatlite.R.id.header_tv_confirm,
            com.evnolio.chatlite.R.id.iv_upload -> {
                requestStoragePermission()
            }
        }
    }

    private fun pickVideo() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        // Request code 102 must match the check in onActivityResult.
        startActivityForResult(intent, 102)
    }

    /**
     * Builds the output path for a compressed video: the app's external "temp" directory plus a
     * 14-digit second-resolution timestamp and ".mp4". Two calls within the same second give the
     * same path, and any exception yields null.
     */
    private fun videoDir(context: Context): String? {
        // 生成文件
        return try {
            val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)
            val fileName =
                "${sdf.format(Date(System.currentTimeMillis()))}.mp4"
            File(context.getExternalFilesDir("temp"), fileName).path
        } catch (e: Exception) {
            // 输出异常
            e.printStackTrace()
            null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are ignored unless they come from the picker, were accepted, and carry an
        // Intent.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK && data != null) {
            val contentUri = data.data
            var path: String? = null
            // Before Android Q the real file path is read from the MediaStore DATA column. From Q
            // on, the content is copied into app storage with an mp4 suffix, and the copy's path
            // is used from then on.
            val sourceFile: File? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val proj = arrayOf(MediaStore.Images.Media.DATA)
                val cursor = contentResolver.query(contentUri!!, proj, null, null, null)
                    ?: return
                cursor.moveToFirst()
                val columnIndex = cursor.getColumnIndex(proj[0])
                if (columnIndex == -1) {
                    cursor.close()
                    return
                }
                path = cursor.getString(columnIndex)
                cursor.close()
                File(path)
            } else {
                contentUri?.let {
                    path = ApplicationUtils.copyUri2ExternalFilesDir(
                        this,
                        it, "mp4"
                    )
                    File(path)
                }
            }
            // This catches picks that do not resolve to a file present on the device.
            if (sourceFile == null || !sourceFile.exists()) {
                ApplicationUtil.showToast(
                    this,
                    getString(R.string.video_not_local)
                )
                return
            }
            // The extension is the text after the last dot, compared in lower case, so "clip.MP4"
            // passes. A name with no dot is compared as a whole.
            var extName: String =
                sourceFile.getName().substring(sourceFile.getName().lastIndexOf(".") + 1, sourceFile.name.length)
            extName = extName.lowercase(Locale.getDefault())
            if ("mp4" != extName) {
                ApplicationUtil.showToast(
                    this,
                    getString(R.string.only_support_mp4)
                )
                return
            }
            // prepare must run before getDuration to get a real length. The player is released on
            // both the success path and the IOException path.
            val mediaPlayer = MediaPlayer()
            try {
                mediaPlayer.setDataSource(path)
                mediaPlayer.prepare()
                //在开始播放之前调用这个方法能够获取音频/视频文件的解码信息，用mediaPlayer.getDuration();直接取得时间会出错
                val duration: Int = mediaPlayer.getDuration()
                AppLog.e("aaa", "duration:$duration")
                mediaPlayer.release()
                // The limit is 61 000 ms, so a 60 900 ms clip passes and a 61 000 ms clip is
                // rejected.
                if (duration >= 61 * 1000) {
                    ApplicationUtil.showToast(
                        this,
                        getString(R.string.must_within_60s)
                    )
                    return
                }
            } catch (e: IOException) {
                e.printStackTrace()
                mediaPlayer.release()
                ApplicationUtil.showToast(
                    this,
                    getString(R.string.only_support_mp4)
                )
                return
            }
            AppLog.e(
                "aaa",
                "file.length:" + sourceFile.length()
            )
            // Integer division floors to whole MiB: a file of 8.9 MiB gives 8 and is uploaded as
            // is, while one of 9 MiB gives 9 and is compressed.
            val needCompress: Boolean = sourceFile.length() / 1024 / 1024 > 8
            if (needCompress) {
                compressVideo(path)
            } else {
                val bundle =
                    Bundle().apply { putString("video_path", path) }
                // is_compress false tells the upload screen that video_path is the picked or
                // copied file itself.
                bundle.putBoolean("is_compress", false)
                ApplicationUtil.jumpToActivity(
                    this,
                    LCVideoUploadActivity::class.java,
                    bundle
                )
            }
        }
    }

    /**
     * A null or empty srcPath does nothing. The dialog appears in onStart and closes on success or
     * failure. onProgress truncates the percent, so 42.7 shows as 42.
     */
    private fun compressVideo(srcPath: String?) {
        val progressDialog = CompressProgressDialog(this)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        if (!TextUtils.isEmpty(srcPath)) {
            val outPath = videoDir(this)
            // 压缩
            VideoCompress.compressVideoLow(srcPath, outPath, object : VideoCompress.CompressListener {
                override fun onStart() {
                    AppLog.e(
                        "aaa",
                        "onStart:" + sdf.format(Date(System.currentTimeMillis()))
                    )
                    progressDialog.show()
                }

                override fun onSuccess() {
                    AppLog.e(
                        "aaa",
                        "onSuccess:" + sdf.format(Date(System.currentTimeMillis()))
                    )
                    progressDialog.dismiss()
                    // 压缩成功
                    val bundle =
                        Bundle().apply {
                            putString(
                                "video_path",
                                outPath
                            )
                        }
                    // On success the compressed file at outPath is passed on, flagged with
                    // is_compress true.
                    bundle.putBoolean("is_compress", true)
                    ApplicationUtil.jumpToActivity(
                        this@LCMineVideosActivity,
                        LCVideoUploadActivity::class.java,
                        bundle
                    )
                }

                // A failed compression only closes the dialog; the user sees no message and stays
                // on this screen.
                override fun onFail() {
                    // 压缩失败
                    AppLog.e("aaa", "onFail")
                    progressDialog.dismiss()
                }

                override fun onProgress(percent: Float) {
                    // 压缩进度
                    AppLog.e("aaa", "onProgress:$percent")
                    progressDialog.updateProgress(percent.toInt())
                }
            })
        }
    }
}
