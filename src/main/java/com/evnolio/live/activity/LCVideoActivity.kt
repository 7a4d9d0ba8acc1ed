/*
 * Plays one URL from a list passed as strings; the start helper turns VideoModel items into their
 * URLs.
 */
package com.evnolio.live.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.VideoView
import com.evnolio.live.R
import com.evnolio.live.bean.VideoModel

/** Plays the video at "position" of a user's videos ("urls"), looping. */
class LCVideoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        findViewById<View>(R.id.header_img_btn_back).setOnClickListener { finish() }
        // Without the urls extra nothing plays, and only back works.
        val urls = intent.getStringArrayListExtra("urls") ?: return
        val video = findViewById<VideoView>(R.id.vv_video)
        // Looping is set once the player is prepared, since the MediaPlayer exists only then.
        video.setOnPreparedListener { it.isLooping = true }
        // position must index urls: with 3 URLs, positions 0 to 2 are valid, and a missing
        // position plays the first.
        video.setVideoURI(Uri.parse(urls[intent.getIntExtra("position", 0)]))
        video.start()
    }

    companion object {
        fun start(ctx: Context, videoList: List<VideoModel>?, position: Int, userId: Int) {
            val urls = ArrayList(videoList.orEmpty().map { it.url })
            ctx.startActivity(Intent(ctx, LCVideoActivity::class.java).putStringArrayListExtra("urls", urls)
                .putExtra("position", position).putExtra("user_id", userId))
        }
    }
}
