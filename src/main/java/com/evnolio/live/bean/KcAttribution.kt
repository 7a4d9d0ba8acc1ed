package com.evnolio.live.bean

import org.json.JSONException
import org.json.JSONObject

/** The install's attribution as the Kochava tracker reports it (a JSON object; empty when it is not one). */
class KcAttribution private constructor(val json: JSONObject) {
    companion object {
        fun newInstance(attribution: String): KcAttribution =
            KcAttribution(try { JSONObject(attribution) } catch (e: JSONException) { JSONObject() })
    }
}
