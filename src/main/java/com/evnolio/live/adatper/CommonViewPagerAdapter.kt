/*
 * Base for pager adapters that pair each page fragment with a data item at the same index. The
 * page count comes from datas, getItem takes fragments[position], and subclasses turn a data item
 * into its tab title. Only the current fragment is resumed because of the behaviour flag.
 */
package com.evnolio.live.adatper

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

@SuppressLint("WrongConstant")
abstract class CommonViewPagerAdapter<T>(
    fm: FragmentManager,
    fragments: List<Fragment>,
    datas: List<T>
) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    val fragments: List<Fragment> = fragments
    val datas: List<T> = datas

    /**
     * fragments must have at least as many entries as datas, or getItem throws for the extra
     * positions.
     */
    override fun getCount() = datas.size

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return getPageTitle(datas[position])
    }

    abstract fun getPageTitle(data: T): String

}
