package com.evnolio.live.widget

import android.content.Context
import com.evnolio.live.R

/** A message with a row of buttons; a tap closes it and reports the button's index (1 is the positive action). */
class ThemeDialog(context: Context) : PhotoDialog(context, R.layout.dialog_theme, R.layout.item_theme_button) {
    fun setMessageTips(message: String?): ThemeDialog {
        setTitle(message ?: "")
        return this
    }
}
