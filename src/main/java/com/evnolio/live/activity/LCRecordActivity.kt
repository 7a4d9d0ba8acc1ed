/*
 * Launches the camera app to record into a new file in app storage and keeps that file's path
 * across recreation. Once recording ends, it uploads the file behind a loading dialog and returns
 * both paths; a cancel or a failed step finishes without a result.
 */
package com.evnolio.live.activity

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.evnolio.live.R
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.QiNiuManager
import com.evnolio.live.widget.LoadingDialog
import java.io.File

/**
 * Records a video with the camera app and uploads it; returns "video_local_path" (the recording) and
 * "video_qiniu_path" (its uploaded URL).
 */
class LCRecordActivity : BaseActivity() {
    private var videoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The path is restored from state so that a result delivered after recreation still finds
        // the recording.
        videoFile = savedInstanceState?.getString("video_file")?.let { File(it) }
        // A recreated screen is already waiting for the camera's result and must not start a
        // second recording.
        if (savedInstanceState != null) return
        val file = File(getExternalFilesDir("temp"), "${System.currentTimeMillis()}.mp4")
        // The content URI's authority must match the app's FileProvider; the write grant lets the
        // camera app write into the file.
        val record = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // If no app handles video capture, the screen finishes with no result, which the caller
        // sees as RESULT_CANCELED.
        if (record.resolveActivity(packageManager) == null) {
            finish()
            return
        }
        videoFile = file
        startActivityForResult(record, REQUEST_RECORD)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("video_file", videoFile?.path)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val path = videoFile?.path
        // A cancel, or an OK with a missing or empty file, ends without a result; the elvis binds
        // before the comparison, so a null file counts as length 0.
        if (resultCode != RESULT_OK || videoFile?.length() ?: 0L == 0L) {
            finish()
            return
        }
        val loading = LoadingDialog(this).apply { setOnCancelListener { finish() } }
        loading.show()
        QiNiuManager.getInstance().token(this) { token ->
            QiNiuManager.getInstance().uploadPic(token, "video", path, object : QiNiuManager.UploadCallBack {
                override fun uploadSuccess(result: String) {
                    loading.dismiss()
                    setResult(RESULT_OK, Intent().putExtra("video_local_path", path).putExtra("video_qiniu_path", result))
                    finish()
                }

                override fun uploadFail(error_code: Int, error_message: String) {
                    loading.dismiss()
                    ApplicationUtil.showToast(this@LCRecordActivity, R.string.upload_video_fail)
                    finish()
                }
            })
        }
    }

    companion object {
        private const val REQUEST_RECORD = 1
    }
}
