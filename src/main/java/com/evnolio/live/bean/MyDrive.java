package com.evnolio.live.bean;

import androidx.databinding.BaseObservable;

/**
 * A mount the user owns (mall/user_goods.php): seconds left, whether it is in use, and the days and price it
 * was last bought for, which a renewal buys again. Changes redraw the row bound to it.
 */
public class MyDrive extends BaseObservable {
    private String id;
    private String mall_id;
    public String name;
    public String days;
    public String price;
    private long count_down;
    private int use;

    public String getId() {
        return id;
    }

    public String getMall_id() {
        return mall_id;
    }

    public long getCount_down() {
        return count_down;
    }

    public void setCount_down(long count_down) {
        this.count_down = count_down;
        notifyChange();
    }

    public int getUse() {
        return use;
    }

    public void setUse(int use) {
        this.use = use;
        notifyChange();
    }
}
