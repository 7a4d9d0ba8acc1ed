/*
 * Turns a popup menu's item clicks into an Observable. Each subscription made on the main thread
 * builds a Listener that is both the menu's click listener and the disposable given to the
 * observer. Disposing it clears the menu's listener.
 */
package com.jakewharton.rxbinding4.widget

import android.view.MenuItem
import android.widget.PopupMenu
import com.jakewharton.rxbinding4.internal.Preconditions
import io.reactivex.rxjava3.android.MainThreadDisposable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer

/** Emits each item clicked in the popup menu until disposed. */
internal class PopupMenuItemClickObservable(private val view: PopupMenu) : Observable<MenuItem>() {
    override fun subscribeActual(observer: Observer<in MenuItem>) {
        if (!Preconditions.checkMainThread(observer)) return
        val listener = Listener(view, observer)
        observer.onSubscribe(listener)
        view.setOnMenuItemClickListener(listener)
    }

    private class Listener(
            private val view: PopupMenu,
            private val observer: Observer<in MenuItem>
    ) : MainThreadDisposable(), PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            if (!isDisposed) {
                observer.onNext(item)
                return true
            }
            // Once disposed, false leaves the click unconsumed, so the menu handles it as if no
            // listener were set.
            return false
        }

        override fun onDispose() = view.setOnMenuItemClickListener(null)
    }
}
