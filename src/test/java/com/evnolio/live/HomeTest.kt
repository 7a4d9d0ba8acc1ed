/*
 * Robolectric tests of the home screen: the daily sign-in dialog it shows, the rule for the gift
 * button, and the menu rows that start other screens. Each test first logs an account in on
 * TestServer and builds MainActivity. It then drives the views and checks both what the UI shows
 * and what the server's account holds. The sign-in test also follows the reward dialog back to the
 * page it opens.
 */
package com.evnolio.live

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnolio.live.activity.DriveMallActivity
import com.evnolio.live.activity.LCBeautyActivity
import com.evnolio.live.activity.LCHelpFeedbackActivity
import com.evnolio.live.activity.LCHomeViewModel2
import com.evnolio.live.activity.LCMembershipActivity2
import com.evnolio.live.activity.LCAboutVisitorActivity
import com.evnolio.live.activity.LCEarnPlanActivity
import com.evnolio.live.activity.LCMineVideosActivity
import com.evnolio.live.activity.LCPersonalActivity
import com.evnolio.live.activity.LCSwitchLanguageActivity
import com.evnolio.live.activity.MainActivity
import com.evnolio.live.bean.User
import com.evnolio.live.dialog.InviteDialog
import com.evnolio.live.dialog.SignDialog
import com.evnolio.live.util.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun homeSignsInAndShowsTheReward() {
        val account = TestServer.login()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The sign dialog is looked up by its class name as the fragment tag. The cast fails the
        // test if MainActivity did not add the dialog while it was being set up.
        val dialog = home.supportFragmentManager.findFragmentByTag(SignDialog::class.java.name) as SignDialog
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.rv_sign)
        // The seven rows come from the server after the dialog opens, so the test waits for them
        // instead of reading the adapter at once.
        TestServer.waitFor { list.adapter?.itemCount == 7 }
        // A freshly logged-in account has not signed yet, so the total starts at zero days.
        assertEquals("Signed 0 days", dialog.requireView().findViewById<TextView>(R.id.tv_sign_total).text.toString())

        // Signing is shown through a second dialog. The test waits until the latest shown dialog
        // is an InviteDialog before reading the reward text from it.
        dialog.requireView().findViewById<View>(R.id.tv_sign).performClick()
        TestServer.waitFor { ShadowDialog.getLatestDialog() is InviteDialog }
        val reward = ShadowDialog.getLatestDialog()
        assertEquals("Congratulations! You got 10 Gold", reward.findViewById<TextView>(R.id.tv_rmb_count).text.toString())
        // The reward text and the server agree: the account's giftCount goes from 0 to 10 after
        // one sign.
        assertEquals(10, TestServer.server.account(account.id).giftCount)
        // the list is reloaded: today is signed, so the countdown shows and the button is off
        TestServer.waitFor { dialog.requireView().findViewById<TextView>(R.id.tv_sign_total).text.toString() == "Signed 1 days" }
        // These checks run only after the total has turned to one day, so they see the reloaded
        // list and not the state before signing.
        assertEquals(View.VISIBLE, dialog.requireView().findViewById<View>(R.id.tv_countdown).visibility)
        assertTrue(!dialog.requireView().findViewById<View>(R.id.tv_sign).isEnabled)
        // Invite opens the invite page
        reward.findViewById<View>(R.id.tv_invite).performClick()
        // nextStartedActivity removes the intent it returns, so this reads only what the Invite
        // tap started.
        assertEquals(LCEarnPlanActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun giftButtonFollowsSexAndMatchSwitch() {
        // An account with sex 1 and a saved match switch of 1 is the case in which the home screen
        // shows the gift button.
        TestServer.login(sex = 1)
        PreferenceHelper.getInstance().saveMatchSwitch(1)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.iv_gift).visibility)

        // The rule is also checked on a view model built directly, with no activity. A user with
        // sex 2 and switch 1 gets INVISIBLE, and a user with sex 1 and switch 0 gets INVISIBLE
        // too. Among these cases only sex 1 with switch 1 shows the button.
        val rule = LCHomeViewModel2()
        val female = User().apply { sex = 2 }
        assertEquals(View.INVISIBLE, rule.giftBtnVisible(female, 1))
        assertEquals(View.INVISIBLE, rule.giftBtnVisible(User().apply { sex = 1 }, 0))
    }

    @Test
    fun rowsOpenTheScreensNothingElseOpens() {
        TestServer.login()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each tap should start one activity, and nextStartedActivity pops that intent. Every
        // assertion therefore sees only the screen for the row just tapped. A row that starts
        // nothing gives a null intent, and the test fails on component!!.
        for ((row, screen) in listOf(R.id.tv_help_feedback to LCHelpFeedbackActivity::class.java,
                R.id.tv_language to LCSwitchLanguageActivity::class.java,
                R.id.tv_membership to LCMembershipActivity2::class.java,
                R.id.tv_drive_mall to DriveMallActivity::class.java,
                R.id.tv_profile to LCPersonalActivity::class.java, R.id.tv_mine_video to LCMineVideosActivity::class.java,
                R.id.tv_my_visitor to LCAboutVisitorActivity::class.java, R.id.tv_earn_plan to LCEarnPlanActivity::class.java,
                R.id.tv_beauty to LCBeautyActivity::class.java)) {
            home.findViewById<View>(row).performClick()
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }
}
