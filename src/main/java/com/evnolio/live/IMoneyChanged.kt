package com.evnolio.live

/** Told when the user's gold changed through a pay step: result true when it did. */
interface IMoneyChanged {
    fun onMoneyChanged(result: Boolean, msg: String)
}
