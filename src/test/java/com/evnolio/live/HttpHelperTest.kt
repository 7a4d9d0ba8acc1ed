/*
 * Checks that AsyncHttpHelper reports each kind of failure the same way: a refused connection, an
 * HTTP 404 and a body that is not JSON. In each case the listener gets false and an empty,
 * non-null JSONObject. The listener stores its last callback in a field, which is cleared before
 * each URL so the test can wait for a fresh answer.
 */
package com.evnolio.live

import com.evnolio.live.util.AsyncHttpHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class HttpHelperTest {
    /**
     * Holds the last ok flag and body the listener received. A value of null means no callback has
     * come since the last reset.
     */
    private var answer: Pair<Boolean, JSONObject?>? = null
    private val listener = AsyncHttpHelper.OnHttpListener<JSONObject> { ok, json -> answer = ok to json }

    @Test
    fun failuresAnswerFalseWithAnEmptyObject() {
        // Read up front so the server exists before the loop builds URLs from its base URL.
        TestServer.server
        // A port is bound and released at once by use, so nothing listens there and the first
        // URL's connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        for (url in listOf("http://127.0.0.1:$closedPort/app/misc/help.php",     // no server
                TestServer.server.baseUrl() + "/app/none.php",                    // HTTP 404
                TestServer.server.baseUrl() + "/img/gold.png")) {                 // not JSON
            answer = null
            AsyncHttpHelper.getInstance().request(url, false, null, listener)
            TestServer.waitFor { answer != null }
            assertFalse(url, answer!!.first)
            assertNotNull(answer!!.second)
            // length() counts the object's keys, so zero means the failure answer carries no data
            // at all.
            assertEquals(0, answer!!.second!!.length())
        }
    }
}
