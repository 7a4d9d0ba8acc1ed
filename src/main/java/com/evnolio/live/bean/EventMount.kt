package com.evnolio.live.bean

/** A mount (animated drive) shown when a call starts: the animation of the caller's mount in use. */
class EventMount {
    var dynamic_url: String? = null
}
