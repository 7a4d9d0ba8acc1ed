/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service, not rebuilt): login asks Facebook's sign-in
 * screen (ACTION_LOGIN) for a result; the answer it returns (extras user_id, access_token, name, picture) reaches
 * the callback through the activity's CallbackManager.
 */
package com.facebook.login

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).registerCallback(REQUEST_CODE) { resultCode, data ->
            val userId = data?.getStringExtra("user_id")
            val token = data?.getStringExtra("access_token")
            when {
                resultCode == RESULT_OK && userId != null && token != null -> {
                    Profile.currentProfile = Profile(userId, data.getStringExtra("name"),
                        data.getStringExtra("picture")?.let { Uri.parse(it) })
                    callback.onSuccess(LoginResult(AccessToken(token, userId)))
                }
                resultCode == RESULT_CANCELED && data?.getStringExtra("error") == null -> callback.onCancel()
                else -> callback.onError(FacebookException(data?.getStringExtra("error")))
            }
        }
    }

    /**
     * Facebook's SDK signs in through its own login activity; this stub instead starts whatever
     * activity handles ACTION_LOGIN, passes the permissions as an extra, and reads the answer from
     * the extras it returns.
     */
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", ArrayList(permissions))
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    companion object {
        const val ACTION_LOGIN = "com.facebook.login.LOGIN"
        const val REQUEST_CODE = 64206
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
