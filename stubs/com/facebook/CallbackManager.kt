/*
 * Stand-in for the Facebook SDK's login pieces (com.facebook, a sign-in service, not rebuilt): the callback manager
 * that hands an activity result to the callback registered for its request code, the access token and the profile.
 * The sign-in itself is Facebook's (see com.facebook.login.LoginManager).
 */
package com.facebook

import android.content.Intent
import android.net.Uri

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

internal class CallbackManagerImpl : CallbackManager {
    private val callbacks = HashMap<Int, (resultCode: Int, data: Intent?) -> Unit>()

    fun registerCallback(requestCode: Int, callback: (resultCode: Int, data: Intent?) -> Unit) {
        callbacks[requestCode] = callback
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callbacks[requestCode] ?: return false
        callback(resultCode, data)
        return true
    }
}

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

class FacebookException(message: String?) : RuntimeException(message)

class AccessToken(val token: String, val userId: String)

class Profile(val id: String, val name: String?, private val pictureUri: Uri?) {
    fun getProfilePictureUri(width: Int, height: Int): Uri? = pictureUri

    companion object {
        @JvmStatic
        var currentProfile: Profile? = null
    }
}
