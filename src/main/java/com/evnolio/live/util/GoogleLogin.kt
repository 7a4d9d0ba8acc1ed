package com.evnolio.live.util

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult

/**
 * Google sign-in: login() opens Google's account chooser for request code 100; the activity hands the answer to
 * handleSignInResult, and the listener gets the Google account id, name and photo.
 */
class GoogleLogin(private val activity: Activity) {
    private var listener: GoogleListener? = null

    fun setGoogleListener(listener: GoogleListener) {
        this.listener = listener
    }

    fun login() {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestProfile().build()
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).signInIntent, 100)
    }

    fun handleSignInResult(result: GoogleSignInResult?) {
        val account = if (result != null && result.isSuccess) result.signInAccount else null
        val id = account?.id
        if (id == null) {
            listener?.googleLoginFail()
            return
        }
        listener?.googleLoginSuccess(id, account.displayName ?: "", account.photoUrl?.toString() ?: "")
    }

    interface GoogleListener {
        fun googleLoginSuccess(id: String, name: String, pictrue: String)
        fun googleLoginFail()
    }
}
