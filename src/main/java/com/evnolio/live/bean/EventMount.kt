package com.evnolio.live.bean

/** A mount (animated drive) shown when a call starts. */
class EventMount
