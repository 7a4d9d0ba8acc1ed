package com.evnolio.live.register.pro

import android.content.Context
import com.evnolio.live.util.AppAsyncHttpHelper

/**
 * Registers this install for the app's push messages under its device id. There is no push service here (a host
 * service), so registering only makes sure the device id exists.
 */
object AppRegister {
    @JvmStatic
    fun startRegisterService(ctx: Context) {
        AppAsyncHttpHelper.generateDeviceId()
    }
}
