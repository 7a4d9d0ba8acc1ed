// PLACEHOLDER: the membership helper owns ThemeDialog; lead drops this at merge
package com.evnolio.live.widget

import android.app.Dialog
import android.content.Context

class ThemeDialog(context: Context) : Dialog(context) {
    fun setMessageTips(msg: String): ThemeDialog = this

    fun setItems(items: Array<String>): ThemeDialog = this

    fun setOnActionClickListener(l: (index: Int) -> Unit): ThemeDialog = this
}
