package com.evnolio.live.viewModel

import androidx.lifecycle.ViewModel

/** The personal page's view model; the page keeps its state in its views. */
class PersonalViewModel : ViewModel()
