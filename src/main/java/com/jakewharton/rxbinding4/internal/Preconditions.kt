package com.jakewharton.rxbinding4.internal

import android.os.Looper
import io.reactivex.rxjava3.core.Observer

object Preconditions {
    /** True on the main thread; elsewhere the observer gets an error (and no disposable) and false is returned. */
    @JvmStatic
    fun checkMainThread(observer: Observer<*>): Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) return true
        observer.onError(IllegalStateException("Expected to be called on the main thread but was " + Thread.currentThread().name))
        return false
    }
}
