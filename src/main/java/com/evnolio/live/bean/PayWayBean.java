package com.evnolio.live.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One pay way of pay_switch.php's pay_menu, with the goods it sells (pay_type 4 is the app store's billing).
 */
public class PayWayBean implements Serializable {
    public int pay_type;
    public String pay_name;
    public String pay_icon;
    /** Names the providers behind the way (payermax, payssion, payplus). */
    public String desc = "";
    public List<Consume> gold_prices;
    public List<Consume> vip_prices;
    public List<Consume> super_vip_prices;
    public List<Consume> chat_coin_prices;
}
