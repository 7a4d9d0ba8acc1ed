package com.evnolio.live.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ImageHelper {
    private const val MAX_SIDE = 1280

    /** A new, empty jpg file in the app's external pictures folder (camera output, screenshots). */
    fun createOriginalImageFile(ctx: Context): File {
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        dir.mkdirs()
        val name = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH).format(Date())
        return File(dir, "IMG_$name.jpg").apply { createNewFile() }
    }

    /** A jpg copy of the image at uri.path, scaled down to at most MAX_SIDE px a side; null if it cannot be read. */
    fun compressOriginalImage(ctx: Context, uri: Uri): Uri? {
        val path = uri.path ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val out = createOriginalImageFile(ctx)
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bitmap.recycle()
        return Uri.fromFile(out)
    }

    /** The image loaded at 1/radius of its size and stretched over the view, which blurs it. */
    fun loadBlurImage(url: String?, iv: ImageView, radius: Int, @DrawableRes placeholder: Int) {
        Glide.with(iv).load(url).placeholder(placeholder).error(placeholder).sizeMultiplier(1f / radius).centerCrop().into(iv)
    }
}
