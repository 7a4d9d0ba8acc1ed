/*
 * The constructor registers a single callback with the shared LoginManager against this object's
 * callbackManager, and login() starts the flow asking only for public_profile. On success the
 * listener gets the access token's user id, plus the name and a 200x200 picture URL from the
 * current Profile, or empty strings when no profile is loaded yet. An error calls
 * facebookLoginFail. Set the listener before login, because events that arrive with no listener
 * are dropped.
 */
package com.evnolio.live.util

import android.app.Activity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

/**
 * Facebook sign-in: login() opens Facebook's sign-in, whose answer the activity passes to callbackManager; the
 * listener then gets the Facebook user id, name and picture.
 */
class FaceBookLogin(private val activity: Activity) {
    val callbackManager: CallbackManager = CallbackManager.Factory.create()
    private var listener: FacebookListener? = null

    init {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                val profile = Profile.currentProfile
                listener?.facebookLoginSuccess(result.accessToken.userId, profile?.name ?: "",
                    profile?.getProfilePictureUri(200, 200)?.toString() ?: "")
            }

            // A cancelled sign-in reports nothing, so the listener hears neither success nor
            // failure.
            override fun onCancel() {
            }

            override fun onError(error: FacebookException) {
                listener?.facebookLoginFail()
            }
        })
    }

    fun setFacebookListener(listener: FacebookListener) {
        this.listener = listener
    }

    fun login() {
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile"))
    }

    interface FacebookListener {
        fun facebookLoginSuccess(id: String, name: String, pictrue: String)
        fun facebookLoginFail()
    }
}
