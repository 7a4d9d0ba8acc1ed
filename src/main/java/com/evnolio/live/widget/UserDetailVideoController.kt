package com.evnolio.live.widget

import android.app.Activity

/** Playback of a user's videos on a screen about that user; the video chat keeps one that it does not use. */
class UserDetailVideoController(activity: Activity)
