/*
 * Opens the system picker once, then copies each picked picture into app storage and returns the
 * copies that exist.
 */
package com.evnolio.live.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.evnolio.live.bean.Image
import com.evnolio.live.util.ApplicationUtils
import java.io.File

/**
 * Picks up to "max_size" pictures with the system picker and returns copies of them on the device as
 * "EXTRA_RESULT" (Image list).
 */
class LCFemaleRegisterSelectImageActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a first start: after recreation the picker's answer still arrives in
        // onActivityResult, and launching again would open a second picker.
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(pick, REQUEST_PICK)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK) return
        val uris = ArrayList<Uri>()
        // A multiple pick arrives in clipData and a single one in data; data is read only when
        // clipData gave nothing.
        data?.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri) }
        if (uris.isEmpty()) data?.data?.let { uris.add(it) }
        val images = ArrayList<Image>()
        // At most max_size pictures (6 by default) are copied: with 8 picked and max 6, the first
        // 6 are copied.
        for (uri in uris.take(intent.getIntExtra("max_size", 6))) {
            val path = ApplicationUtils.copyUri2ExternalFilesDir(this, uri, "jpg")
            if (File(path).exists()) images.add(Image(path))
        }
        // With nothing kept no result is set, so the caller sees the default RESULT_CANCELED.
        if (resultCode == RESULT_OK && images.isNotEmpty()) {
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra("EXTRA_RESULT", images))
        }
        finish()
    }

    companion object {
        private const val REQUEST_PICK = 1
    }
}
