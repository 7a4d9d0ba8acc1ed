package com.evnolio.live.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import com.evnolio.live.bean.Session
import java.net.URL

/**
 * Downloads the invite poster of the session's share (the argument is not used) and hands it to the callback on the
 * main thread; null when there is none or it cannot be had.
 */
class DownloadBitmap(private val callback: (Bitmap?) -> Unit) : AsyncTask<String, Void, Bitmap?>() {
    override fun doInBackground(vararg params: String?): Bitmap? = try {
        Session.Intance.share.image?.let { url -> URL(url).openStream().use { BitmapFactory.decodeStream(it) } }
    } catch (e: Exception) {
        null
    }

    override fun onPostExecute(result: Bitmap?) {
        callback(result)
    }
}
