/*
 * Checks, under Robolectric, that a CommonViewPagerAdapter subclass takes its page count from the
 * data list and not the fragment list, builds each title by passing that position's entry to the
 * subclass, and returns fragments by position.
 */
package com.evnolio.live

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.evnolio.live.adatper.CommonViewPagerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonViewPagerAdapterTest {

    @Test
    fun countFollowsTheDataAndTitlesComeFromEachEntry() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragments = listOf(Fragment(), Fragment(), Fragment())
        // There are three fragments but only two data entries. The asserted count of 2 shows that
        // position 2 lies outside the pager's pages.
        val adapter = object : CommonViewPagerAdapter<String>(activity.supportFragmentManager, fragments, listOf("Hot", "New")) {
            override fun getPageTitle(data: String) = "page $data"
        }
        assertEquals(2, adapter.count)
        // Position 1 selects the entry "New", which the override turns into "page New".
        assertEquals("page New", adapter.getPageTitle(1))
        assertSame(fragments[1], adapter.getItem(1))
    }
}
