package com.evnolio.live.bean;

import androidx.databinding.BaseObservable;

import java.util.List;

/**
 * A mount the drive mall sells (mall/list.php), with its prices by number of days. The chosen price and the
 * selection are kept here and redraw the grid cell bound to the item when they change.
 */
public class DriveMall extends BaseObservable {
    public String id;
    public String name;
    public String preview_url;
    public String dynamic_url;
    public List<Price> price;
    private int curPriceIdx;
    private boolean selected;

    public int getCurPriceIdx() {
        return curPriceIdx;
    }

    public void setCurPriceIdx(int curPriceIdx) {
        this.curPriceIdx = curPriceIdx;
        notifyChange();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        notifyChange();
    }

    /** The price of one number of days. */
    public static class Price {
        public String days;
        public long price;
        public long original_price;
    }
}
