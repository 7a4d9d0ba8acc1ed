/*
 * Plays SVGA animations in each player view one at a time, in the order they were queued.
 * addAnimation appends a URL to that view's queue and starts playback only when nothing was
 * waiting. playNext decodes the first URL and plays it. When it finishes or fails to decode,
 * finished removes it and moves on to the next, and the view is hidden once its queue is empty.
 * The WeakHashMap lets a queue go with its view.
 */
package com.evnolio.live.util

import android.content.Context
import android.view.View
import com.evnolio.live.present.bean.Present
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import java.net.URL
import java.util.WeakHashMap

/**
 * Plays SVGA animations in a player view one after another: gifts' (a gift without one is skipped) and mounts'.
 * The view shows while an animation plays.
 */
class SVGAUtils private constructor() {
    /** Each view's animations: the one playing first. */
    private val queues = WeakHashMap<SVGAImageView, ArrayDeque<String>>()

    fun addGiftData(present: Present, view: SVGAImageView, ctx: Context) = addAnimation(present.svga, view, ctx)

    fun addAnimation(url: String?, view: SVGAImageView, ctx: Context) {
        if (url.isNullOrEmpty()) return
        val queue = queues.getOrPut(view) { ArrayDeque() }
        queue.addLast(url)
        // A size of 1 means this URL is the only one, so nothing is playing; a second gift queued
        // meanwhile (size 2) waits for the first one's finish.
        if (queue.size == 1) playNext(view, ctx)
    }

    private fun playNext(view: SVGAImageView, ctx: Context) {
        val url = queues[view]?.firstOrNull()
        if (url == null) {
            view.visibility = View.GONE
            return
        }
        SVGAParser(ctx).decodeFromURL(URL(url), object : SVGAParser.ParseCompletion {
            override fun onComplete(videoItem: SVGAVideoEntity) {
                view.visibility = View.VISIBLE
                view.setVideoItem(videoItem)
                view.setCallback { finished(view, ctx) }
                view.startAnimation()
            }

            override fun onError() = finished(view, ctx)
        })
    }

    private fun finished(view: SVGAImageView, ctx: Context) {
        // Removing the head first makes the next URL the first one. Because a decode error also
        // comes here, a bad URL cannot hold up the queue.
        queues[view]?.removeFirstOrNull()
        playNext(view, ctx)
    }

    companion object {
        private val instance = SVGAUtils()

        fun getInstance() = instance
    }
}
