package com.evnolio.live.activity

// placeholder: NAV writes this
class LCBindPhoneActivity : BaseActivity()
