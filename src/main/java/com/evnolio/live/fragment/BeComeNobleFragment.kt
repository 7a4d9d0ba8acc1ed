package com.evnolio.live.fragment

import androidx.fragment.app.DialogFragment

/** The "become a noble" offer; the call screens only hold a reference to it. */
class BeComeNobleFragment : DialogFragment()
