package com.evnolio.live.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class NavViewModel : ViewModel() {
    /** True while a third-party login request runs. */
    val showLoading = MutableLiveData(false)
}
