package com.evnolio.live.bean;

import java.io.Serializable;

/**
 * One good for sale: consume_type is the server's id for it, product_id the app store's.
 */
public class Consume implements Serializable {
    public int consume_type;
    public String product_id;
    public String name;
    /** The price paid, as shown. */
    public String from_price;
    /** The price before the discount, as shown struck through. */
    public String original_price;
    private boolean check;

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
