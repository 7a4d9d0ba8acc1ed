package com.evnolio.live.widget

import androidx.recyclerview.widget.RecyclerView

/**
 * Lays the items out as a stack of cards: the current one in front, the next stackCount behind it, each smaller by
 * stackScale and shifted by space towards the direction. startCycle brings the next card to the front.
 */
class StackCardLayoutManager(private val config: StackConfig) : RecyclerView.LayoutManager() {
    class StackConfig {
        var stackScale = 0.9f
        var stackCount = 2
        var stackPosition = 0
        var space = 0
        var parallex = 1f
        var cycle = true
        var autoCycle = false
        var autoCycleTime = 3000
        var direction = StackDirection.RIGHT
    }

    enum class StackDirection { LEFT, RIGHT }

    private var position = config.stackPosition
    private var listener: ((position: Int) -> Unit)? = null

    fun setOnPositionChangeListener(l: (position: Int) -> Unit) {
        listener = l
    }

    /** Brings the next card to the front (after the last, the first again when cycling). */
    fun startCycle() {
        if (itemCount == 0 || (!config.cycle && position == itemCount - 1)) return
        position = (position + 1) % itemCount
        requestLayout()
        listener?.invoke(position)
    }

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
    )

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        if (itemCount == 0) return
        val shown = minOf(itemCount, config.stackCount + 1)
        // the farthest card first, so the front one is drawn on top
        for (depth in shown - 1 downTo 0) {
            val view = recycler.getViewForPosition((position + depth) % itemCount)
            addView(view)
            measureChildWithMargins(view, config.space * config.stackCount, 0)
            val width = getDecoratedMeasuredWidth(view)
            val shift = config.space * depth * if (config.direction == StackDirection.RIGHT) 1 else -1
            val left = paddingLeft + (if (config.direction == StackDirection.RIGHT) 0 else config.space * config.stackCount) + shift
            layoutDecorated(view, left, paddingTop, left + width, paddingTop + getDecoratedMeasuredHeight(view))
            val scale = Math.pow(config.stackScale.toDouble(), depth.toDouble()).toFloat()
            view.scaleX = scale
            view.scaleY = scale
        }
    }
}
