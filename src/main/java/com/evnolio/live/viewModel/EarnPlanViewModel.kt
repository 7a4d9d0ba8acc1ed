package com.evnolio.live.viewModel

import androidx.lifecycle.ViewModel

/** The earn plan page's view model; the page keeps its state in its views. */
class EarnPlanViewModel : ViewModel()
