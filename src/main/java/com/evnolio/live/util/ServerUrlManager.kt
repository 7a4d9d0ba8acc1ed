package com.evnolio.live.util

/**
 * The server base URLs, from the "evnolio.server" setting (comma-separated; this machine by default) plus those
 * getRemoteServer adds, and the one in use. A changed setting starts over from its first URL.
 */
class ServerUrlManager private constructor() {
    private var setting: String? = null
    private val urls = ArrayList<String>()
    private var index = 0
    private var times = 0

    @Synchronized
    fun getBaseUrl(): String {
        val current = System.getProperty("evnolio.server", "http://127.0.0.1:8090")
        if (current != setting) {
            setting = current
            urls.clear()
            urls.addAll(current.split(",").map { it.trim() })
            index = 0
            times = 0
        }
        return urls[index]
    }

    fun getConnectTime(): Int = times

    fun setConnectTime(times: Int) {
        this.times = times
    }

    /** Moves to the next URL; false when none is left. */
    @Synchronized
    fun changeServerUrl(): Boolean {
        getBaseUrl()
        if (index + 1 >= urls.size) return false
        index++
        return true
    }

    /**
     * Fetches the server list published at the "evnolio.server.list" address ({data: {list: [urls]}}) and adds the
     * URLs not known yet; the callback gets whether any was added.
     */
    fun getRemoteServer(callback: (success: Boolean) -> Unit) {
        val listUrl = System.getProperty("evnolio.server.list")
        if (listUrl.isNullOrEmpty()) {
            callback(false)
            return
        }
        AsyncHttpHelper.getInstance().request(listUrl, false, null) { success, json ->
            val list = json.optJSONObject("data")?.optJSONArray("list")
            var added = false
            if (success && list != null) {
                synchronized(this) {
                    getBaseUrl()
                    for (i in 0 until list.length()) {
                        val url = list.optString(i)
                        if (url.isNotEmpty() && url !in urls) {
                            urls.add(url)
                            added = true
                        }
                    }
                }
            }
            callback(added)
        }
    }

    companion object {
        private val instance = ServerUrlManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
