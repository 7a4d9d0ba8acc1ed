package com.evnolio.live.bean;

/**
 * The user's current subscription of one tier (null when none) and how the store replaces it on a change.
 */
public class MySubscription {
    public Subscription subscription;
    public SubscriptionSetting subscriptionSetting;

    public static class Subscription {
        public String productId;
    }

    public static class SubscriptionSetting {
        public Integer replaceSkusProrationMode;
    }
}
