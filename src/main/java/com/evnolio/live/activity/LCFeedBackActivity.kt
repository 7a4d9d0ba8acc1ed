package com.evnolio.live.activity

/** The feedback screen that help opens; it takes no extras and returns no result. */
class LCFeedBackActivity : BaseActivity()
