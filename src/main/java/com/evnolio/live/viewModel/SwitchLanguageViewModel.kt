package com.evnolio.live.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.util.LocalLanguageUtil

class SwitchLanguageViewModel : ViewModel() {
    /** The chosen config.LanguageType value; starts at the saved one. */
    val curLanguageIndex = MutableLiveData(LocalLanguageUtil.getSelectLanguage(PMLokApp.getInstance()))
}
