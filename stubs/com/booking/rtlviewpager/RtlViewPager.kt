/*
 * Stand-in for com.booking.rtlviewpager.RtlViewPager (not served): a ViewPager; the app uses only what ViewPager has
 * (adapter, offscreenPageLimit, currentItem).
 */
package com.booking.rtlviewpager

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class RtlViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
