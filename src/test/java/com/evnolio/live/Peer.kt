package com.evnolio.live

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import server.LocalServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/** A second account: its requests over the server's paths, and its message socket. */
class Peer(private val account: LocalServer.Account) {
    val messages = CopyOnWriteArrayList<JSONObject>()
    private val socket: WebSocket

    init {
        val url = get(account, "/app/im/socket.php", "").getJSONObject("data").getString("url")
        socket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                messages.add(JSONObject(text))
            }
        })
        socket.send("action=login&uid=${account.id}&session_id=${account.sessionId}")
        TestServer.waitFor { TestServer.server.calls.online(account.id) }
    }

    fun waitForCall(): Int {
        TestServer.waitFor { messages.any { it.getString("type") == "call" } }
        return messages.first { it.getString("type") == "call" }.getInt("call_id")
    }

    /** Answers the call offered to this account and joins its media channel, as its app would. */
    fun answer(callId: Int) {
        val key = get(account, "/app/paycall/answer.php", "call_id=$callId").getJSONObject("data").getJSONObject("msg")
                .getString("channelKey")
        joinChannel(account, callId, key)
    }

    /** Sends a frame on the message socket (e.g. a typing notice). */
    fun send(text: String) {
        socket.send(text)
    }

    fun close() {
        socket.close(1000, null)
    }

    companion object {
        fun get(account: LocalServer.Account, path: String, query: String): JSONObject {
            val conn = URL("${TestServer.server.baseUrl()}$path?uid=${account.id}&session_id=${account.sessionId}&$query")
                    .openConnection() as HttpURLConnection
            return JSONObject(conn.inputStream.bufferedReader().readText()).also { conn.disconnect() }
        }

        /** The account's media joins the call's channel, as its app would after answering. */
        fun joinChannel(account: LocalServer.Account, callId: Int, key: String) {
            get(account, "/rtc/channel.php", "action=join&channel=$callId&uid=${account.id}&key=$key")
        }
    }
}
