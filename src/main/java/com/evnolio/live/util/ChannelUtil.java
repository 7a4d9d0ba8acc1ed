package com.evnolio.live.util;

import com.evnolio.live.bean.KcAttribution;

/**
 * Where this install came from: the install referrer (raw and decoded), the channel and inviter it names, and the
 * tracker's attribution.
 */
public class ChannelUtil {
    private static final ChannelUtil instance = new ChannelUtil();

    private volatile String referrerUrl;
    private volatile String referrer2Url;
    private volatile String channel;
    private volatile String inviteUid;
    private volatile KcAttribution kcAttribution;

    public static ChannelUtil getInstance() {
        return instance;
    }

    public void setReferrerUrl(String referrerUrl) {
        this.referrerUrl = referrerUrl;
    }

    public void setReferrer2Url(String referrer2Url) {
        this.referrer2Url = referrer2Url;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /** The uid of the user whose invite link led to this install, or null. */
    public String getInviteUid() {
        return inviteUid;
    }

    public void setInviteUid(String inviteUid) {
        this.inviteUid = inviteUid;
    }

    public void setKcAttribution(KcAttribution kcAttribution) {
        this.kcAttribution = kcAttribution;
    }
}
