/*
 * Checks two rxbinding4 widget observables under Robolectric by firing the listeners the
 * observables install, reached through Robolectric shadows. The test observer records what each
 * stream emits, and for editor actions the test also checks what the listener returns to the view.
 */
package com.jakewharton.rxbinding4.widget

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.PopupMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RxBindingTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun editorActionsEmitAcceptedIdsLetOthersThroughAndDetachOnDispose() {
        val view = EditText(context)
        // The predicate accepts only IME_ACTION_SEND.
        val observer = TextViewEditorActionObservable(view) { it == EditorInfo.IME_ACTION_SEND }.test()
        val consumed = shadowOf(view).onEditorActionListener.onEditorAction(view, EditorInfo.IME_ACTION_SEND, null)
        val passed = shadowOf(view).onEditorActionListener.onEditorAction(view, EditorInfo.IME_ACTION_DONE, null)
        assertTrue(consumed)
        // An accepted action is consumed (true), while DONE is passed on (false) and never
        // emitted.
        assertFalse(passed)
        observer.assertValues(EditorInfo.IME_ACTION_SEND)
        observer.dispose()
        // Disposing the observer removes the listener from the view.
        assertEquals(null, shadowOf(view).onEditorActionListener)
    }

    @Test
    fun popupMenuItemClicksEmitTheClickedItem() {
        val popup = PopupMenu(context, EditText(context))
        popup.menu.add(0, 7, 0, "Report")
        val item = popup.menu.add(0, 8, 1, "Block")
        val observer = popup.itemClicks().test()
        // Only item 8 is clicked, so the stream emits that MenuItem and not item 7.
        popup.menu.performIdentifierAction(8, 0)
        observer.assertValues(item)
    }
}
