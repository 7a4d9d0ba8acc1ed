/*
 * Walks a new user through the profile screen and the interests screen, checks what reaches the
 * local server, and then checks that incomplete input is refused. Views are driven through clicks
 * and findViewById, while dialogs and fragments are fetched through Robolectric's shadows and the
 * fragment manager. Each wait for asynchronous work goes through TestServer.waitFor or nextScreen,
 * which idle the main looper until a condition holds. The first test depends on the order of its
 * steps: the profile must be filled before Done is clicked, and the interest screen is built from
 * the very intent the profile screen started.
 */
package com.evnolio.live

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnolio.live.activity.LCImprovingDataActivity
import com.evnolio.live.activity.LCMyInterestActivity
import com.evnolio.live.activity.MainActivity
import com.evnolio.live.fragment.SelectCountryFragment
import com.evnolio.live.widget.BirthdayDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aNewUserCompletesTheProfileRegistersAndChoosesInterests() {
        // Clears the saved user so the profile screen starts as it would after a new install.
        TestServer.guest()
        val profile = Robolectric.buildActivity(LCImprovingDataActivity::class.java).setup().get()
        val country = profile.findViewById<TextView>(R.id.tvCountry)
        // The country field is filled only after the screen has started, so the test waits for its
        // default before changing it.
        TestServer.waitFor { country.text.toString() == "United States" }

        profile.findViewById<EditText>(R.id.etName).setText("Lena")
        profile.findViewById<View>(R.id.tvGirl).performClick()
        profile.findViewById<View>(R.id.clBirthday).performClick()
        val birthday = ShadowDialog.getLatestDialog() as BirthdayDialog
        // DatePicker months count from zero, so 4 is May, and confirming shows 1995-05-20.
        birthday.findViewById<DatePicker>(R.id.date_picker).updateDate(1995, 4, 20)
        birthday.findViewById<View>(R.id.tv_confirm).performClick()
        profile.findViewById<View>(R.id.clCountry).performClick()
        // Runs pending main-looper work so the country picker fragment is attached before it is
        // looked up by tag.
        idle()
        val picker = profile.supportFragmentManager.findFragmentByTag(SelectCountryFragment::class.java.name) as SelectCountryFragment
        val countries = picker.requireView().findViewById<ListView>(R.id.lv_country)
        TestServer.waitFor { countries.adapter != null }
        // Position 1 is India, which the server then stores as country 2.
        countries.performItemClick(null, 1, 0)
        idle()
        assertEquals("India", country.text.toString())
        assertEquals("1995-05-20", profile.findViewById<TextView>(R.id.tvBirthday).text.toString())
        assertTrue(profile.findViewById<View>(R.id.tvGirl).isSelected)

        profile.findViewById<View>(R.id.tvDone).performClick()
        // Done has to reach the server and come back before the next screen starts, so this waits
        // for it.
        val interests = TestServer.nextScreen(profile)
        assertEquals(LCMyInterestActivity::class.java.name, interests.component!!.className)
        // Loads what the server stored under the id the app now holds, so the checks below test
        // the saved account rather than the form.
        val account = TestServer.server.account(AppUser.getInstance().user.id)
        assertEquals("Lena", account.nickname)
        // The selected girl option is saved as sex 2.
        assertEquals(2, account.sex)
        assertEquals("1995-05-20", account.birthday)
        assertEquals(2, account.country)
        assertTrue(AppUser.getInstance().isLogin)

        val screen = Robolectric.buildActivity(LCMyInterestActivity::class.java, interests).setup().get()
        val grid = screen.findViewById<RecyclerView>(R.id.interest_list)
        TestServer.waitFor { (grid.adapter?.itemCount ?: 0) > 0 }
        // Without a measure and layout the RecyclerView creates no children, and getChildAt would
        // return null.
        grid.measure(0, 0)
        grid.layout(0, 0, 1080, 1920)
        // Picks the first and third items, which the server records as "1,3".
        grid.getChildAt(0).performClick()
        grid.getChildAt(2).performClick()
        screen.findViewById<View>(R.id.tvNextStep).performClick()
        assertEquals(MainActivity::class.java.name, TestServer.nextScreen(screen).component!!.className)
        assertEquals("1,3", account.interest)
    }

    @Test
    fun aMissingFieldOrNoInterestIsRefusedBeforeAnyRequest() {
        TestServer.login()
        val app = RuntimeEnvironment.getApplication()
        // Country comes in through the extras and a name is typed, yet the same three-field
        // message appears, because the birthday is still empty.
        val profile = Robolectric.buildActivity(LCImprovingDataActivity::class.java,
            Intent(app, LCImprovingDataActivity::class.java).putExtra("countryName", "India").putExtra("countryId", "2"))
            .setup().get()
        profile.findViewById<EditText>(R.id.etName).setText("Lena")
        profile.findViewById<View>(R.id.tvDone).performClick()
        idle()
        assertEquals("Please fill in your nickname, birthday and country", ShadowToast.getTextOfLatestToast())
        // No screen is started, and only the main looper was idled, so the refusal happens in the
        // app before any request is sent.
        assertNull(shadowOf(profile).nextStartedActivity)

        val screen = Robolectric.buildActivity(LCMyInterestActivity::class.java,
            Intent(app, LCMyInterestActivity::class.java).putExtra(LCMyInterestActivity.EXT_OPEN_TYPE, 2)).setup().get()
        screen.findViewById<View>(R.id.tvNextStep).performClick()
        idle()
        assertEquals("Choose at least one interest", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
