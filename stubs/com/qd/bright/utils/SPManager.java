/*
 * Stand-in for com.qd.bright.utils.SPManager (not served): the flags it is given, kept in the app's preferences.
 */
package com.qd.bright.utils;

import android.content.Context;

import com.evnolio.live.application.PMLokApp;

public class SPManager {
    private static final SPManager instance = new SPManager();

    public static SPManager getInstance() {
        return instance;
    }

    /** Whether the install referrer has been reported to the server. */
    public void setSendReferrerInfo(boolean sent) {
        PMLokApp.getInstance().getSharedPreferences("sp_manager", Context.MODE_PRIVATE).edit()
                .putBoolean("send_referrer_info", sent).apply();
    }
}
