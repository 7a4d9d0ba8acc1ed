package com.evnolio.live.util

/**
 * The server base URLs, from the "evnolio.server" setting (comma-separated; this machine by default),
 * and the one in use.
 */
class ServerUrlManager private constructor() {
    private val urls = System.getProperty("evnolio.server", "http://127.0.0.1:8090")!!.split(",").map { it.trim() }
    private var index = 0
    private var times = 0

    fun getBaseUrl(): String = urls[index]

    fun getConnectTime(): Int = times

    fun setConnectTime(times: Int) {
        this.times = times
    }

    /** Moves to the next URL; false when none is left. */
    fun changeServerUrl(): Boolean {
        if (index + 1 >= urls.size) return false
        index++
        return true
    }

    companion object {
        private val instance = ServerUrlManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
