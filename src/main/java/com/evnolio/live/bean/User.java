/*
 * Holds the logged-in user's account, balances and profile as Gson fills them from the server's
 * JSON. SerializedName maps snake_case keys onto camelCase fields, and every other field takes its
 * key from its own name. The fields under the profile heading have getters alone, so only a fresh
 * parse changes them. The three checks at the end tell whether the contact, details and
 * living-place parts of the profile are filled in, and each treats null and empty text alike
 * through isEmpty.
 */
package com.evnolio.live.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The logged-in user, as the server sends it (login, session, edit_info) and AppUser saves it.
 */
public class User {
    private int id;
    /**
     * Without this annotation Gson would look for the key sessionId, and the field would stay
     * null.
     */
    @SerializedName("session_id")
    private String sessionId;
    private String password;
    /** 1 = male, 2 = female. */
    private int sex;
    @SerializedName("nickname")
    private String nickName;
    private String head_image;
    @SerializedName("gift_count")
    private int giftCount;
    @SerializedName("free_video")
    private int freeVideo;
    private boolean vip;
    private int noble;
    @SerializedName("register_call_force_vip")
    private int registerCallForceVip;
    /**
     * Fields without SerializedName, like this one, take their JSON key from the field name as
     * written, so renaming one stops it from being parsed.
     */
    private int remain_share_award_times;
    private int super_free_video_time;
    /** "1" once a phone is bound. */
    @SerializedName("is_binding")
    private String isBinding;
    /**
     * Held as text as sent, unlike the int balances around it.
     */
    private String chat_coin;
    /** Chat keys: messages the user may still send without paying. */
    private int chat_key;
    /** 1 once the user's identity (female verification) is accepted. */
    private int is_identity;
    @SerializedName("video_price")
    private int videoPrice;
    @SerializedName("audio_price")
    private int audioPrice;

    // ---- profile ----
    private String head_image_new;
    /** "0" none, "1" under review, "2" rejected, "3" approved. */
    private String head_image_status;
    private int age;
    /** The country's name. */
    private String country;
    private String signature;
    private String bust;
    private String height;
    private String income;
    private String marry;
    private int level;
    /**
     * Each name here is also its JSON key, whatsApp included with its capital A.
     */
    private String qq, weixin, phone, facebook, twitter, whatsApp;
    /** Contact visibility: "0" public, "1" or "2" private. */
    private String qq_show, weixin_show, phone_show;
    /** Contact review: 0 under review, 1 approved. */
    private int facebook_status, twitter_status, whatsapp_status;
    /**
     * Null when the reply has no ext object; isCompleteDetails checks for that before it reads any
     * part of it.
     */
    private Ext ext;

    /** The profile details the server keeps beside the base fields. */
    public static class Ext {
        /**
         * Boxed so that a missing value stays null and isCompleteDetails can tell it apart from 0.
         */
        public Integer education;
        public Integer job;
        public String weight;
        public String birthday;
        public String constellation;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public int getSex() { return sex; }
    public void setSex(int sex) { this.sex = sex; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    /** The name shown in a call's log: the nickname. */
    public String getName() { return nickName; }
    public String getHead_image() { return head_image; }
    public void setHead_image(String head_image) { this.head_image = head_image; }
    public int getGiftCount() { return giftCount; }
    public void setGiftCount(int giftCount) { this.giftCount = giftCount; }
    public int getFreeVideo() { return freeVideo; }
    public void setFreeVideo(int freeVideo) { this.freeVideo = freeVideo; }
    public boolean isVip() { return vip; }
    public void setVip(boolean vip) { this.vip = vip; }
    public int getNoble() { return noble; }
    public void setNoble(int noble) { this.noble = noble; }
    public int getRegisterCallForceVip() { return registerCallForceVip; }
    public void setRegisterCallForceVip(int registerCallForceVip) { this.registerCallForceVip = registerCallForceVip; }
    public int getRemain_share_award_times() { return remain_share_award_times; }
    public void setRemain_share_award_times(int remain_share_award_times) { this.remain_share_award_times = remain_share_award_times; }
    public int getSuper_free_video_time() { return super_free_video_time; }
    public void setSuper_free_video_time(int super_free_video_time) { this.super_free_video_time = super_free_video_time; }
    /**
     * Returns the text itself, not a boolean, so a caller compares it with "1".
     */
    public String isBinding() { return isBinding; }
    public String getChat_coin() { return chat_coin; }
    public void setChat_coin(String chat_coin) { this.chat_coin = chat_coin; }
    public int getChat_key() { return chat_key; }
    public void setChat_key(int chat_key) { this.chat_key = chat_key; }
    public int is_identity() { return is_identity; }
    public int getVideoPrice() { return videoPrice; }
    public void setVideoPrice(int videoPrice) { this.videoPrice = videoPrice; }
    public int getAudioPrice() { return audioPrice; }
    public void setAudioPrice(int audioPrice) { this.audioPrice = audioPrice; }
    public String getHead_image_new() { return head_image_new; }
    public String getHead_image_status() { return head_image_status; }
    public int getAge() { return age; }
    public String getCountry() { return country; }
    public String getSignature() { return signature; }
    public String getBust() { return bust; }
    public String getHeight() { return height; }
    public String getIncome() { return income; }
    public String getMarry() { return marry; }
    public int getLevel() { return level; }
    public String getQq() { return qq; }
    public String getWeixin() { return weixin; }
    public String getPhone() { return phone; }
    public String getFacebook() { return facebook; }
    public String getTwitter() { return twitter; }
    public String getWhatsApp() { return whatsApp; }
    public String getQq_show() { return qq_show; }
    public String getWeixin_show() { return weixin_show; }
    public String getPhone_show() { return phone_show; }
    public int getFacebook_status() { return facebook_status; }
    public int getTwitter_status() { return twitter_status; }
    public int getWhatsapp_status() { return whatsapp_status; }
    public Ext getExt() { return ext; }

    /** At least one way to be contacted is given. */
    public boolean isCompleteContact() {
        // True once any one of phone, WhatsApp, Facebook or Twitter has text; qq and weixin do not
        // count. For example, a null phone and a whatsApp of "123" give true.
        return !isEmpty(phone) || !isEmpty(whatsApp) || !isEmpty(facebook) || !isEmpty(twitter);
    }

    public boolean isCompleteDetails() {
        // Needs ext and all four of birthday, weight, education and job. The ext null check comes
        // first so the field reads never touch a null ext. For example, birthday and weight set
        // but job null gives false.
        return ext != null && !isEmpty(ext.birthday) && !isEmpty(ext.weight) && ext.education != null && ext.job != null;
    }

    public boolean isCompleteLivingPlace() {
        // Only the country name counts, and an empty name counts as missing, just as null does.
        return !isEmpty(country);
    }

    /**
     * Shared by the three checks so that null and "" both mean not given.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
