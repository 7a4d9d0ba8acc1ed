package com.evnolio.live.bean.events

/** A translation of a message with the user arrived: the open chat with that user refreshes. */
class TranslateEvent(val userId: Int)
