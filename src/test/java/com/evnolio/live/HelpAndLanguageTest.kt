/*
 * Exercises the help list, feedback and language switch screens under Robolectric. The help and
 * feedback tests log in to the test server and check what it served or received. The language test
 * saves a choice and checks the resource locale and the start of the home screen. It then builds a
 * fresh screen to see the choice restored.
 */
package com.evnolio.live

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnolio.live.activity.LCFeedBackActivity
import com.evnolio.live.activity.LCHelpFeedbackActivity
import com.evnolio.live.activity.LCSwitchLanguageActivity
import com.evnolio.live.activity.MainActivity
import com.evnolio.live.config.LanguageType
import com.evnolio.live.util.LocalLanguageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HelpAndLanguageTest {

    @Test
    fun helpListComesFromTheServerAndAnAnswerExpands() {
        TestServer.login()
        val activity = Robolectric.buildActivity(LCHelpFeedbackActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // A RecyclerView has no children until it is measured and laid out, so it gets a 1080 by
        // 1920 frame before getChildAt(0).
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val row = list.getChildAt(0)
        assertEquals("How do I get gold?", row.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.tv_content).visibility)
        // Each tap toggles the answer: the first shows it and the second hides it again.
        row.performClick()
        TestServer.waitFor { row.findViewById<View>(R.id.tv_content).visibility == View.VISIBLE }
        row.performClick()
        TestServer.waitFor { row.findViewById<View>(R.id.tv_content).visibility == View.GONE }
        LCHelpFeedbackActivity.start(null) // a null context starts nothing
    }

    @Test
    fun feedbackFromHelpReachesTheServer() {
        val account = TestServer.login()
        val help = Robolectric.buildActivity(LCHelpFeedbackActivity::class.java).setup().get()
        help.findViewById<View>(R.id.tvFeedback).performClick()
        // The intent the help screen started must target the feedback screen, which is then built
        // from that intent.
        val screen = TestServer.nextScreen(help)
        assertEquals(LCFeedBackActivity::class.java.name, screen.component!!.className)
        val activity = Robolectric.buildActivity(LCFeedBackActivity::class.java, screen).setup().get()
        activity.findViewById<EditText>(R.id.et_feedback).setText("The call dropped")
        activity.findViewById<View>(R.id.tv_send).performClick()
        TestServer.waitFor { activity.isFinishing }
        // The server must hold exactly one entry, made of the user id and the typed text.
        assertEquals(listOf(mapOf("uid" to account.id, "content" to "The call dropped")), TestServer.server.feedback)
        assertEquals("Thanks, your feedback was sent", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun chosenLanguageIsSavedAppliedAndTheHomeRestarts() {
        val controller = Robolectric.buildActivity(LCSwitchLanguageActivity::class.java).setup()
        val activity = controller.get()
        // rb4 is the option the assertions tie to LanguageType.AR.
        activity.findViewById<View>(R.id.rb4).performClick()
        activity.findViewById<View>(R.id.tv_done).performClick()

        assertEquals(LanguageType.AR.value, LocalLanguageUtil.getSelectLanguage(activity))
        // The choice is both saved and applied to the activity's own resources.
        assertEquals("ar", activity.resources.configuration.locales[0].language)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        // a new screen starts on the saved language
        val again = Robolectric.buildActivity(LCSwitchLanguageActivity::class.java).setup().get()
        assertTrue((again.findViewById<View>(R.id.rb4) as android.widget.RadioButton).isChecked)
    }
}
