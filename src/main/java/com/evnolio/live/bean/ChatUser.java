package com.evnolio.live.bean;

/**
 * A chat target: the user the chat or a call log line is with.
 */
public class ChatUser {
    public int mId;
    public int mUserType;
    public boolean mEnable;
    public String mNickname;
    public String mHeadImageUrl;
    public int mLevel;
    public int mVideoPrice;
    public int mAudioPrice;
    public int sex;
    public String remarks;
}
