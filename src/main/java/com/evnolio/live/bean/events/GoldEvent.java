package com.evnolio.live.bean.events;

/** The user's new gold balance, as text, posted after a paid purchase. */
public class GoldEvent {
    public final String giftCount;

    public GoldEvent(String giftCount) {
        this.giftCount = giftCount;
    }
}
