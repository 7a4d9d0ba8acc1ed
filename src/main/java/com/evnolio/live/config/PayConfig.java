package com.evnolio.live.config;

/**
 * The session id that every request carries.
 */
public class PayConfig {
    private static String SESSION_ID;

    public static String getSESSION_ID() {
        return SESSION_ID;
    }

    public static void setSESSION_ID(String id) {
        SESSION_ID = id;
    }
}
