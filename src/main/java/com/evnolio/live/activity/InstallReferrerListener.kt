/*
 * Receives the outcome of an Install Referrer connection, reports the referrer details to the
 * server, and records channel and invite values taken from the referrer string. The constructor
 * takes the same client whose startConnection call this listener is passed to, so the listener can
 * read the referrer and close the connection itself. On OK, the referrer fields go into an
 * asynchronous POST whose success sets a preference flag. The string is then logged, stored raw,
 * percent-decoded when needed, stored again and scanned for channel and inviteUid values. Any
 * other response code only ends the connection, and an exception skips the remaining steps and
 * ends it.
 */
package com.evnolio.live.activity

import android.net.Uri
import android.text.TextUtils

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.cj.lib.app.util.AppLog
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.ChannelUtil
import com.qd.bright.utils.SPManager

class InstallReferrerListener(private val client: InstallReferrerClient) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        // Only OK is handled; other codes close the connection and set nothing.
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                // Connection established.
                try {
                    // 连接成功，查询referrer_url
                    val response = client.installReferrer
                    val referrerUrl = response.installReferrer

                    // 安装referrer_url点击时间戳
                    val referrerClickTime = response.referrerClickTimestampSeconds
                    // 安装app开始时间戳
                    val installBeginTime = response.installBeginTimestampSeconds
                    // 是否通过即时应用启动
                    val instant = response.googlePlayInstantParam

                    val params = AsyncHttpHelper.RequestParams()
                    params.put("referrer_url", referrerUrl)
                    params.put("referrer_click_time", "$referrerClickTime")
                    params.put("appInstall_time", "$installBeginTime")
                    params.put("instant_experience_launched", if (instant) "1" else "0")
                    // The flag is set only when the server reports success, so a failed post
                    // leaves it unset; the code below does not wait for this reply.
                    AppAsyncHttpHelper.httpsPost("/app/user/user_invite.php", params) { isSuccess, _ ->
                        if (isSuccess) SPManager.getInstance().setSendReferrerInfo(true)
                    }

                    // The connection is closed once the response has been read, because everything
                    // after this point works only on the string already read.
                    client.endConnection()
                    AppLog.d("vvv", "referrerUrl1:$referrerUrl")
                    ChannelUtil.getInstance().setReferrerUrl(referrerUrl)

                    // Decoding only happens when a "%" is present, so "channel%3Dabc1234" becomes
                    // "channel=abc1234" and the key searches below still match encoded referrers.
                    val referrerUrl2 = if (referrerUrl.contains("%")) {
                        Uri.decode(referrerUrl)
                    } else referrerUrl

                    AppLog.d("vvv", "referrerUrl2:$referrerUrl2")
                    ChannelUtil.getInstance().setReferrer2Url(referrerUrl2)
                    var index = referrerUrl2.indexOf("channel=")
                    AppLog.d("vvv", "index1:$index")
                    if (index > -1) {
                        // This takes exactly the seven characters after "channel=": in
                        // "channel=abc1234&inviteUid=99" the index is 0, so the slice from 8 to 15
                        // is "abc1234".
                        val channel = referrerUrl2.substring(index + 8, index + 8 + 7)
                        AppLog.d("vvv", "sssssss===============>channel:$channel")
                        if (!TextUtils.isEmpty(channel)) {
                            ChannelUtil.getInstance().setChannel(channel)
                        }
                    }

                    index = referrerUrl2.indexOf("inviteUid=")
                    AppLog.d("vvv", "index2:$index")
                    if (index > -1) {
                        // This takes everything from the end of "inviteUid=" to the end of the
                        // string, so the example above yields "99"; any parameters after it would
                        // be included.
                        val inviteUid = referrerUrl2.substring(index + 10)
                        AppLog.d("vvv", "sssssss================>inviteUid:$inviteUid")
                        if (!TextUtils.isEmpty(inviteUid)) {
                            ChannelUtil.getInstance().setInviteUid(inviteUid)
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    client.endConnection()
                }
            }
            else -> client.endConnection()
        }
    }

    /**
     * Nothing is done on disconnect, and no reconnection is attempted.
     */
    override fun onInstallReferrerServiceDisconnected() {
    }
}
