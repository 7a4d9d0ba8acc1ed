package com.evnolio.live.register.pro

import android.content.Context
import com.evnolio.live.util.AppAsyncHttpHelper

/**
 * Registers this install for the app's push messages under its device id. There is no push service here (a host
 * service), so registering keeps the device id it registers under.
 */
object AppRegister {
    @Volatile
    var deviceId: String? = null
        private set

    @JvmStatic
    fun startRegisterService(ctx: Context) {
        deviceId = AppAsyncHttpHelper.generateDeviceId()
    }
}
