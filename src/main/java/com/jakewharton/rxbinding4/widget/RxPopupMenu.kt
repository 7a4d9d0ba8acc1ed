/*
 * Gives PopupMenu an extension that builds a new click Observable on each call.
 */
@file:JvmName("RxPopupMenu")

package com.jakewharton.rxbinding4.widget

import android.view.MenuItem
import android.widget.PopupMenu
import androidx.annotation.CheckResult
import io.reactivex.rxjava3.core.Observable

@CheckResult
internal fun PopupMenu.itemClicks(): Observable<MenuItem> = PopupMenuItemClickObservable(this)
