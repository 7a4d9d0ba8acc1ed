package com.evnolio.live.bean

/** One line of the in-call log: who said it and what. */
class LoggerMessageModel(val name: String?, val text: String)
