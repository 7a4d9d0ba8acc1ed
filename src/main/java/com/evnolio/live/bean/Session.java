package com.evnolio.live.bean;

/**
 * The session reply's data object, as Gson maps it.
 */
public class Session {
    public static Session Intance = new Session();

    public Share share = new Share();

    public static class Share {
        /** 1 = free share on. */
        public int share_free_call;
        /** The invite share: its title, text, link and poster image URL. */
        public String title;
        public String desc;
        public String url;
        public String image;
    }
}
