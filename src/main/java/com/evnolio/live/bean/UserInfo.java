package com.evnolio.live.bean;

/**
 * The logged-in user's profile, as the server last sent it.
 */
public class UserInfo {
    /** 1 = male, 2 = female. */
    private int sex;

    public int getSex() { return sex; }
    public void setSex(int sex) { this.sex = sex; }
}
