package com.evnolio.live.widget

import android.content.Context

/** The spinner shown while a gift list or rank loads. */
class CircleLoadingDialog(context: Context) : LoadingDialog(context)
