package com.evnolio.live.util

import org.json.JSONObject

/**
 * What the call signalling (ITelnetEngine) reports to a call screen, on the main thread. Error types: 100 the hang-up
 * did not reach the server, 101 the call has ended, 103 the other side cannot take the call, 104 the balance is short.
 */
interface ITelnetEventCallback {
    /** The call placed was taken (result 1): msg holds call_id, channelKey, is_concern, the free times, gift_divide_rate. */
    fun onCall(result: Int, msg: JSONObject)
    fun onAnswer(result: Int, msg: JSONObject)
    /** The other side's balance. */
    fun onGold(gold: String?)
    /** The call ended, with its bill (total_time, price, amount, account, gift_amount). */
    fun onHangup(result: JSONObject?, desc: String?)
    fun onError(type: Int, content: String)
    fun onGuide()
    fun onStart()
    fun onPollingResume()
    fun onPollingTimeout()
    fun onTimeCount(count: Int)
    fun onTimeout()
}
