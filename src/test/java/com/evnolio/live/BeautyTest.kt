/*
 * Checks the beauty settings screen under Robolectric. A tuned blur level is saved through the
 * dialog that opens on leaving, and a new screen reads it back. Switching make-up off is stored
 * under the user's id and lets the screen close without that dialog.
 */
package com.evnolio.live

import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import com.evnolio.live.activity.LCBeautyActivity
import com.faceunity.ui.BeautyControlView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BeautyTest {

    @Test
    fun tunedParametersAreSavedFromTheDialogOnLeaving() {
        TestServer.login()
        // Registers a front-facing camera with the shadow camera before the screen is built.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val activity = Robolectric.buildActivity(LCBeautyActivity::class.java).setup().get()
        assertTrue(activity.findViewById<Switch>(R.id.sw_turn_off_make_up).isChecked)

        activity.findViewById<View>(R.id.iv_beauty_setting).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rl_faceunity_control).visibility)
        // Moves the blur slider, found by its tag inside the control view.
        blur(activity).progress = 80
        // A tap on the blank area brings the menu row back.
        activity.findViewById<View>(R.id.v_blank).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rl_menu).visibility)

        activity.onBackPressed()
        // Back opens the leave dialog, and its save button is tapped directly.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_save).performClick()
        // Idling runs the posted work, so the toast and the finish happen before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // A fresh screen starts at 80, so the value was stored and not just held by the first
        // screen's slider.
        assertEquals(80, blur(Robolectric.buildActivity(LCBeautyActivity::class.java).setup().get()).progress)
    }

    @Test
    fun makeUpOffIsKeptForTheUserAndLeavesWithoutAsking() {
        val account = TestServer.login()
        val activity = Robolectric.buildActivity(LCBeautyActivity::class.java).setup().get()
        activity.findViewById<Switch>(R.id.sw_turn_off_make_up).isChecked = false
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_beauty_off).visibility)
        // The flag is keyed by the user's id and read with a default of true, so false here means
        // it was written.
        assertFalse(AppUser.getInstance().settings.getBoolean("${account.id}_IS_MAKE_UP", true))

        activity.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)
        // Leaving showed no dialog at all.
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * Finds the blur SeekBar by its tag. Used on both the tuned screen and the fresh one.
     */
    private fun blur(activity: LCBeautyActivity) =
            activity.findViewById<BeautyControlView>(R.id.faceunity_control).findViewWithTag<SeekBar>("blur_level")
}
