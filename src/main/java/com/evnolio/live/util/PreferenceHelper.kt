package com.evnolio.live.util

import android.content.Context
import com.evnolio.live.application.PMLokApp

class PreferenceHelper private constructor() {
    private val prefs get() = PMLokApp.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun saveMatchSwitch(v: Int) = prefs.edit().putInt("match_switch", v).apply()

    fun getMatchSwitch(): Int = prefs.getInt("match_switch", 0)

    companion object {
        private var instance: PreferenceHelper? = null

        @Synchronized
        fun getInstance(): PreferenceHelper {
            if (instance == null) instance = PreferenceHelper()
            return instance!!
        }
    }
}
