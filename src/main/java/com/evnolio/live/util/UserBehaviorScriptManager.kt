package com.evnolio.live.util

/** The behaviour scripts run for the logged-in user; a new login starts without the last user's. */
class UserBehaviorScriptManager private constructor() {
    private val scripts = ArrayList<String>()

    @Synchronized
    fun clearDataBeforeLogin() {
        scripts.clear()
    }

    companion object {
        private val instance = UserBehaviorScriptManager()

        fun getInstance() = instance
    }
}
