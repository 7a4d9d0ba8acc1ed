package com.evnolio.live.util

import android.app.Activity
import com.facebook.CallbackManager

/** Sharing through Facebook: the activity hands its results to callbackManager. */
class FacebookShare(activity: Activity) {
    val callbackManager: CallbackManager = CallbackManager.Factory.create()
}
