package com.evnolio.live.bean;

import java.io.Serializable;

/**
 * One call, as the call screens get it in their intent ("CALL"): the other side (aVideo), whether this side is the
 * one called, and the call id the server gives.
 */
public class Call implements Serializable {
    private int callId = -1;
    /** 1 for a call from a mass call; 0 for a plain call. */
    private int callMass;
    private AVideo aVideo;
    private boolean receiver;
    /** 1 video, 2 voice. */
    private int type;
    private int displayVideo;
    private boolean fromGroup;

    public int getCallId() { return callId; }
    public void setCallId(int callId) { this.callId = callId; }
    public int getCallMass() { return callMass; }
    public void setCallMass(int callMass) { this.callMass = callMass; }
    public AVideo getAVideo() { return aVideo; }
    public void setAVideo(AVideo aVideo) { this.aVideo = aVideo; }
    public boolean isReceiver() { return receiver; }
    public void setReceiver(boolean receiver) { this.receiver = receiver; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getDisplayVideo() { return displayVideo; }
    public void setDisplayVideo(int displayVideo) { this.displayVideo = displayVideo; }
    public boolean isFromGroup() { return fromGroup; }
    public void setFromGroup(boolean fromGroup) { this.fromGroup = fromGroup; }
}
