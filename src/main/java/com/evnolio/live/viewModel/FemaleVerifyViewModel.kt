package com.evnolio.live.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The verification form: contacts and payout countries (bound in the layout) and the sign-up details. */
class FemaleVerifyViewModel : ViewModel() {
    val whatsapp = MutableLiveData<String>()
    val twitter = MutableLiveData<String>()
    val phone = MutableLiveData<String>()
    val payee_country = MutableLiveData<String>()
    val bank_country = MutableLiveData<String>()
    /** The review status: 0 pending, 1 passed, 2 failed, -1 never submitted. */
    val status = MutableLiveData(-1)
    val country = MutableLiveData<String>()
    val birthday = MutableLiveData<String>()
    val nickname = MutableLiveData<String>()
    var isRegister = false
    var loginType = 0
    var openId = ""
}
