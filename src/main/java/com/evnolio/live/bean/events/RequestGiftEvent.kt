package com.evnolio.live.bean.events

import com.evnolio.live.present.bean.Present

/** The user being called asks for a gift during the call: her words and the gift, with how many. */
class RequestGiftEvent(val tip: String?, val present: Present)
