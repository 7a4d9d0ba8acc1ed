package com.evnolio.live.bean;

/**
 * One chat message with a target, kept in the local chat store (DaoUtils). Content types: 1 text, 2 voice (content is
 * the clip's path or address, with its seconds), 3 photo (address; photo type 1 is a charged photo: the other side's
 * has its id as the message id and "<nu>" and the gift that unlocks it (JSON) after its address, and photo type 2
 * once unlocked), 4 a local notice, 6 a gift line ("name" x count "<nu>" image), 7 a gift request (JSON), 10 a video
 * call request not taken, 11 a video call request refused, 12 an expired video call request, 13 the chat-coin hint.
 * A scripted message (UserScriptManager) is a text with its script's id as mMsgId; a scripted question also has its
 * two answers, and once answered, which one was chosen (answerType 1 or 2).
 */
public class ChatMessage {
    private long _id;
    private int mTargetId;
    private long mMsgId;
    private String mContent;
    private int mContentType = 1;
    private long mTime;
    private boolean mIsMine;
    private int mVoiceTime;
    private int mPhotoType;
    private String answer_one;
    private String answer_two;
    private boolean hasAnwser;
    private int answerType;
    private transient String showTime;

    public ChatMessage() {
    }

    public ChatMessage(int targetId) {
        mTargetId = targetId;
    }

    public long get_id() { return _id; }
    public void set_id(long id) { _id = id; }
    public int getMTargetId() { return mTargetId; }
    public long getMMsgId() { return mMsgId; }
    public void setMMsgId(long msgId) { mMsgId = msgId; }
    public String getMContent() { return mContent; }
    public void setMContent(String content) { mContent = content; }
    public int getMContentType() { return mContentType; }
    public void setMContentType(int contentType) { mContentType = contentType; }
    public long getMTime() { return mTime; }
    public void setMTime(long time) { mTime = time; }
    public boolean getMIsMine() { return mIsMine; }
    public void setMIsMine(boolean mine) { mIsMine = mine; }
    public int getMVoiceTime() { return mVoiceTime; }
    public void setMVoiceTime(int voiceTime) { mVoiceTime = voiceTime; }
    public int getMPhotoType() { return mPhotoType; }
    public void setMPhotoType(int photoType) { mPhotoType = photoType; }
    public String getAnswer_one() { return answer_one; }
    public void setAnswer_one(String answer) { answer_one = answer; }
    public String getAnswer_two() { return answer_two; }
    public void setAnswer_two(String answer) { answer_two = answer; }
    public boolean getHasAnwser() { return hasAnwser; }
    public void setHasAnwser(boolean has) { hasAnwser = has; }
    public int getAnswerType() { return answerType; }
    public void setAnswerType(int type) { answerType = type; }
    public String getShowTime() { return showTime; }
    public void setShowTime(String time) { showTime = time; }

    public boolean isVideoNotReceiveRequest() { return mContentType == 10; }
    public boolean isVideoRequestHasRefuse() { return mContentType == 11; }
    public boolean isChatCoinHint() { return mContentType == 13; }
}
