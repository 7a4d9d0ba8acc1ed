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
    /** The messages with the target, oldest first. */
    public java.util.List<ChatMessage> mMsgList = new java.util.ArrayList<>();
    /** How long the chat has been kept up (seconds of chatting the caller counts); only grows. */
    public int mKeepLevel;

    /** Raises the keep level; true when it changed. */
    public boolean setKeepLevel(int level) {
        if (level <= mKeepLevel) return false;
        mKeepLevel = level;
        return true;
    }
}
