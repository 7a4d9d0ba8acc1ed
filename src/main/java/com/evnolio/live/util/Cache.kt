package com.evnolio.live.util

/**
 * Data loaded in the app's language, dropped when the language changes.
 */
object Cache {
    fun reloadData() {
    }
}
