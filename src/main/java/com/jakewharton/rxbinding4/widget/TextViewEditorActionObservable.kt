/*
 * Turns a TextView's editor actions into an Observable of action ids, emitting only ids that the
 * handled predicate accepts. After a main-thread check, the Listener is given to the observer as
 * its disposable and then installed on the view, replacing any earlier editor action listener.
 */
package com.jakewharton.rxbinding4.widget

import android.view.KeyEvent
import android.widget.TextView
import com.jakewharton.rxbinding4.internal.Preconditions
import io.reactivex.rxjava3.android.MainThreadDisposable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer

internal class TextViewEditorActionObservable(
        private val view: TextView,
        private val handled: (actionId: Int) -> Boolean
) : Observable<Int>() {
    override fun subscribeActual(observer: Observer<in Int>) {
        if (!Preconditions.checkMainThread(observer)) return
        val listener = Listener(view, observer, handled)
        observer.onSubscribe(listener)
        view.setOnEditorActionListener(listener)
    }

    private class Listener(
            private val view: TextView,
            private val observer: Observer<in Int>,
            private val handled: (actionId: Int) -> Boolean
    ) : MainThreadDisposable(), TextView.OnEditorActionListener {
        override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
            try {
                // Returning true consumes the action; if the listener is disposed or the predicate
                // rejects the id, it returns false and the TextView handles the action itself. If
                // the predicate throws, the observer gets the error and the listener detaches.
                if (!isDisposed && handled(actionId)) {
                    observer.onNext(actionId)
                    return true
                }
            } catch (e: Exception) {
                observer.onError(e)
                dispose()
            }
            return false
        }

        /**
         * MainThreadDisposable runs this on the main thread, which removes the listener from the
         * view.
         */
        override fun onDispose() = view.setOnEditorActionListener(null)
    }
}
