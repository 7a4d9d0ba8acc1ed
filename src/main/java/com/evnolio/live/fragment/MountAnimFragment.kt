/*
 * Plays SVGA mount animations through SVGAUtils on a single player view. Requests can arrive
 * before the view exists. Those URLs wait in pending and are passed on in arrival order once the
 * view is created. When the view is destroyed the player is stopped and dropped, so later requests
 * queue again.
 */
package com.evnolio.live.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evnolio.live.R
import com.evnolio.live.bean.DriveMall
import com.evnolio.live.bean.EventMount
import com.evnolio.live.util.SVGAUtils
import com.opensource.svgaplayer.SVGAImageView

/**
 * Plays mount animations over the screen, one after another: a mall item's preview, or the mount of a user
 * entering a call.
 */
class MountAnimFragment : Fragment() {
    /**
     * URLs requested while there is no player view; a null URL is queued as is.
     */
    private val pending = mutableListOf<String?>()
    private var player: SVGAImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_mount_anim, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        player = view.findViewById(R.id.svga_mount)
        // Replays the queued requests in the order they came, then empties the queue so nothing
        // plays twice.
        pending.forEach(::play)
        pending.clear()
    }

    override fun onDestroyView() {
        player?.stopAnimation()
        player = null
        super.onDestroyView()
    }

    fun addPreview(mall: DriveMall) = play(mall.dynamic_url)

    fun addMountDataFocus(mount: EventMount) = play(mount.dynamic_url)

    private fun play(url: String?) {
        // With no player yet, the URL is queued and the method returns without playing.
        val view = player ?: return run { pending.add(url) }
        SVGAUtils.getInstance().addAnimation(url, view, view.context)
    }

    companion object {
        fun newInstance() = MountAnimFragment()
    }
}
