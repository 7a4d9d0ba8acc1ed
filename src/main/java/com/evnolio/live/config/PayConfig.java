package com.evnolio.live.config;

import com.evnolio.live.AppUser;

/**
 * The session id that every request carries: the (saved) user's, so it also holds after a restart and for a user
 * that a login reply brings.
 */
public class PayConfig {
    public static String getSESSION_ID() {
        return AppUser.getInstance().getUser().getSessionId();
    }

    public static void setSESSION_ID(String id) {
        AppUser.getInstance().getUser().setSessionId(id);
    }
}
