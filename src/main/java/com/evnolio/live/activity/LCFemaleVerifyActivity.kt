package com.evnolio.live.activity

// PLACEHOLDER in the nav worktree only (helper VERIFY brings the real screen); the lead drops it at merge.
class LCFemaleVerifyActivity : BaseActivity()
