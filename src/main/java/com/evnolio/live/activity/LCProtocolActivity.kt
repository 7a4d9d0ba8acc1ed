package com.evnolio.live.activity

// placeholder: NAV writes this
class LCProtocolActivity : BaseActivity()
