package com.evnolio.live

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.LocalServer

/**
 * The start command (README): runs the app under Robolectric, its host here, against the local server. It launches the
 * manifest's launcher activity under the manifest's application, follows every activity the app starts, and prints
 * each screen it reaches (activity, visible texts, open dialogs, toasts) until it settles; it allows the permissions the
 * app asks for. Optional steps act as a user would:
 * -Dstart.steps="click:TEXT;type:ID_NAME=TEXT;back;wait:SECONDS", each run once the app has settled. A screen shows, and
 * takes taps on, only its own dialogs; back goes to the top one when one is open, as on a device.
 * Not a test: Surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private var lastScreen = ""
    private var toasts = 0

    @Test
    fun start() {
        // a server given with -Devnolio.server (one started alone, see README) is used as it is; set after TestServer,
        // whose own server points the setting at itself
        val given = System.getProperty("evnolio.server")
        TestServer.playMedia()
        val server = if (given == null) LocalServer(Integer.getInteger("server.port", 0)).start() else null
        System.setProperty("evnolio.server", given ?: server!!.baseUrl())
        println("server at ${System.getProperty("evnolio.server")}")
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        for (step in System.getProperty("start.steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            if (step.startsWith("wait:")) settle(step.removePrefix("wait:").toLong() * 1000) else act(step)
            settle()
        }
        server?.stop()
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: android.content.Intent) {
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        controllers += Robolectric.buildActivity(cls, intent).setup()
    }

    /**
     * Runs the app, for at least [millis], until no activity starts and the screen stays the same for a second; a screen
     * where only a running clock or countdown changes counts as the same.
     */
    private fun settle(millis: Long = 0) {
        val until = System.currentTimeMillis() + millis
        var quiet = 0
        while (quiet < 50 || System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                if (next.component != null) launch(next) else allowPermissions()
                quiet = 0
                continue
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            val screen = describe()
            if (withoutClocks(screen) != withoutClocks(lastScreen)) {
                println(screen)
                lastScreen = screen
                quiet = 0
            } else {
                quiet++
            }
        }
    }

    private fun withoutClocks(screen: String) = screen.replace(Regex("""\d+:\d\d(:\d\d)?"""), "#:#")

    /** Answers the system's permission dialog as a user who allows it. */
    private fun allowPermissions() {
        val activity = current() ?: return
        val request = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        println("  permissions allowed: ${request.requestedPermissions.joinToString()}")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    private fun current(): Activity? = controllers.map { it.get() }.lastOrNull { !it.isFinishing && !it.isDestroyed }

    /** The screen's open dialogs (those opened on it), the top one (the last shown) last. */
    private fun dialogs(activity: Activity): List<Dialog> = ShadowDialog.getShownDialogs().asReversed().distinct()
        .asReversed().filter { it.isShowing && ownerOf(it) === activity }

    private fun ownerOf(dialog: Dialog): Activity? {
        var context: Context? = dialog.context
        while (context !is Activity && context is ContextWrapper) context = context.baseContext
        return context as? Activity
    }

    private fun describe(): String {
        val activity = current() ?: return "== (no screen)"
        val sb = StringBuilder("== ${activity.javaClass.simpleName}\n  ${texts(activity.window.decorView).joinToString(" | ")}")
        for (dialog in dialogs(activity)) sb.append("\n  dialog: ${texts(dialog.window!!.decorView).joinToString(" | ")}")
        return sb.toString()
    }

    private fun views(root: View): List<View> =
        if (!root.isShown) emptyList() else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().mapNotNull {
        if (it is EditText) "${it.hint ?: "input"}=[${it.text}]" else it.text?.toString()?.takeIf { t -> t.isNotBlank() }
    }

    private fun act(step: String) {
        val activity = current() ?: return
        val dialogs = dialogs(activity)
        val roots = dialogs.map { it.window!!.decorView }.reversed() + activity.window.decorView
        when {
            step == "back" -> {
                // the key goes to the top window: the screen's top dialog when one is open
                val top = dialogs.lastOrNull()
                if (top == null) activity.onBackPressed()
                else listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
            }
            step.startsWith("click:") -> {
                val text = step.removePrefix("click:")
                var view: View? = roots.asSequence().flatMap { views(it) }.filterIsInstance<TextView>()
                    .firstOrNull { it.text.toString() == text }
                // a tap lands on the nearest clickable view that holds the text, or on the list or grid row holding it;
                // a disabled one takes none
                while (view != null && !view.isClickable && view.parent is View && view.parent !is AdapterView<*>) view = view.parent as View
                val list = view?.parent as? AdapterView<*>
                if (view == null) println("  (no view shows \"$text\")")
                else if (!view.isEnabled) println("  (\"$text\" is disabled)")
                else if (!view.isClickable && list != null) list.getPositionForView(view).let { list.performItemClick(view, it, list.getItemIdAtPosition(it)) }
                else view.performClick()
            }
            step.startsWith("type:") -> {
                val (name, text) = step.removePrefix("type:").split("=", limit = 2)
                val id = app.resources.getIdentifier(name, "id", app.packageName)
                roots.firstNotNullOfOrNull { it.findViewById<EditText>(id) }?.setText(text) ?: println("  (no input $name)")
            }
        }
    }
}
