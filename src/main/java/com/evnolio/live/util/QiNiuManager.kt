package com.evnolio.live.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Uploads files to the app's file store: an upload token from the server, then the file's bytes under a key
 * made of the prefix, a random name and the file's extension. Callbacks come on the main thread.
 */
class QiNiuManager private constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Gets an upload token; when it cannot be had, nothing is called back and, with showError, the reason is shown. */
    fun token(ctx: Context, showError: Boolean = true, cb: (token: String) -> Unit) {
        AppAsyncHttpHelper.httpsGet("/app/upload/token.php", null) { success, obj ->
            if (CommonUtil.isResponseOk(if (showError) ctx else null, success, obj)) {
                obj.optJSONObject("data")?.optString("token")?.takeIf { it.isNotEmpty() }?.let(cb)
            }
        }
    }

    fun uploadPic(token: String?, keyPrefix: String, localPath: String?, cb: UploadCallBack) {
        ApplicationUtil.executorService.execute {
            var code = -1
            var message = "upload failed"
            var url: String? = null
            try {
                val file = File(localPath!!)
                val key = "$keyPrefix/${UUID.randomUUID()}.${file.extension}"
                val query = "token=${URLEncoder.encode(token ?: "", "UTF-8")}&key=${URLEncoder.encode(key, "UTF-8")}"
                val conn = URL(ServerUrlManager.getInstance().getBaseUrl() + "/app/upload/file.php?" + query)
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                conn.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
                code = conn.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    val json = JSONObject(conn.inputStream.bufferedReader().readText())
                    code = json.optInt("code")
                    message = json.optString("desc")
                    if (code == 200) url = json.optJSONObject("data")?.optString("url")
                }
                conn.disconnect()
            } catch (e: Exception) {
                message = e.toString()
            }
            mainHandler.post {
                if (url.isNullOrEmpty()) cb.uploadFail(code, message) else cb.uploadSuccess(url)
            }
        }
    }

    /** Voice clips go the same way as pictures. */
    fun uploadAudio(token: String?, keyPrefix: String, localPath: String?, cb: UploadCallBack) = uploadPic(token, keyPrefix, localPath, cb)

    interface UploadCallBack {
        fun uploadSuccess(result: String)
        fun uploadFail(error_code: Int, error_message: String)
    }

    companion object {
        private val instance = QiNiuManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
