package com.evnolio.live.bean;

/**
 * A day of the sign-in cycle from sign_list.php, and whether it is signed.
 */
public class EverSign {
    private int day;
    private String name;
    private boolean sign;

    public int getDay() { return day; }
    public String getName() { return name; }
    public boolean isSign() { return sign; }
    public void setSign(boolean sign) { this.sign = sign; }
}
