package com.evnolio.live.activity

// placeholder: NAV writes this (the first commit's LCNavActivity.kt is NAV's; this file stands in for it here)
class LCNavActivity : BaseActivity()
