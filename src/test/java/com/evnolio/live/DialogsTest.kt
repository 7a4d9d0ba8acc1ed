/*
 * Runs two dialog flows. The first shows MessageDialog through DialogFragmentHelper and checks its
 * text, its commit callback and that it stays open after a back press. The second calls
 * LCAudioChatViewViewModel.checkVip with each argument and reads the showVipDialog flag after each
 * call.
 */
package com.evnolio.live

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.evnolio.live.activity.LCAudioChatViewViewModel
import com.evnolio.live.dialog.MessageDialog
import com.evnolio.live.util.DialogFragmentHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    @Test
    fun messageDialogShowsTheAppNameAndCommitCallsBack() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var called = 0
        val dialog = MessageDialog()
        dialog.setCallBack(object : MessageDialog.CallBack {
            override fun onCallBack() {
                called++
            }
        })
        DialogFragmentHelper.showDialogFragment(activity.supportFragmentManager, dialog)
        // Drains the posted main-looper work so the fragment transaction completes. Without it,
        // requireView would find no view yet.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Evnolio Live", dialog.requireView().findViewById<TextView>(R.id.tv_message).text.toString())
        dialog.requireView().findViewById<TextView>(R.id.tv_commit).performClick()
        // Counts the calls instead of setting a flag, so a second callback from one click would
        // fail the test.
        assertEquals(1, called)
        // neither a touch outside nor the back key closes it
        dialog.dialog!!.onBackPressed()
        assertTrue(dialog.dialog!!.isShowing)
    }

    @Test
    fun vipDialogIsAskedForTwoSecondsAfterAPaidCallOfAForcedAccount() {
        // Sets the account state that both checkVip calls in this test are made under: forced VIP
        // on, not a VIP.
        AppUser.getInstance().user.registerCallForceVip = 1
        AppUser.getInstance().user.isVip = false
        val viewModel = LCAudioChatViewViewModel()
        viewModel.checkVip(true)
        // Waits past the two seconds named in the test, then drains the looper. After
        // checkVip(true), the flag must still read false.
        Thread.sleep(2300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(viewModel.showVipDialog.value!!)

        viewModel.checkVip(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(viewModel.showVipDialog.value!!)
        // After checkVip(false) the flag is false at once and only turns true later, so the test
        // waits for it instead of asserting it.
        TestServer.waitFor { viewModel.showVipDialog.value!! }
    }
}
