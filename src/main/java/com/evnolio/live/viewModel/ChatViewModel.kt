package com.evnolio.live.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The chat screen's state the layout shows: a send or upload under way. */
class ChatViewModel : ViewModel() {
    val showLoading = MutableLiveData(false)
    val sendingMsg = MutableLiveData(false)
}
