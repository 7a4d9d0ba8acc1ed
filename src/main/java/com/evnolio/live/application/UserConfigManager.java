package com.evnolio.live.application;

import android.content.Context;

import com.evnolio.live.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user config from the session's info_config, kept in preferences for the next start.
 */
public class UserConfigManager {
    private static final String PREFS = "user_config";
    private Context context;
    private JSONObject config = new JSONObject();

    /** Loads the config saved by the last parseConfig. */
    public void parseLocalConfig(Context ctx) {
        context = ctx.getApplicationContext();
        try {
            config = new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("info_config", "{}"));
        } catch (JSONException e) {
            config = new JSONObject();
        }
    }

    /** Takes info_config itself, or a session data object that holds it. */
    public void parseConfig(JSONObject json) {
        JSONObject info = json.optJSONObject("info_config");
        config = info != null ? info : json;
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("info_config", config.toString()).apply();
        }
    }

    /** Coins per unit of money; never 0. */
    public int getRatio() {
        int ratio = config.optInt("ratio", 100);
        return ratio == 0 ? 100 : ratio;
    }

    /** How the membership page contacts customer service: 1 QQ, 2 phone, 3 the service web page. */
    public int getShopSwitch() {
        return config.optInt("shop_switch", 3);
    }

    /** How a chat message is paid: sent back with each message. */
    public int getMsgCostType() {
        return config.optInt("msg_cost_type", 0);
    }

    /** Whether the chat shows the report button, and whether it does for VIP users too. */
    public boolean getTipoffShow() {
        return config.optInt("tipoff_show", 0) == 1;
    }

    public boolean getTipoffAfterVipShow() {
        return config.optInt("tipoff_after_vip_show", 0) == 1;
    }

    /** Gold to see a contact of the named kind (phone, whatsapp, twitter, facebook). */
    public int getContactPrice(String kind) {
        JSONObject prices = config.optJSONObject("contact_price");
        return prices == null ? 0 : prices.optInt(kind, 0);
    }

    public int getCallForceVip() {
        return config.optInt("call_force_vip", 0);
    }

    public String getServicePhoneNum() {
        return config.optString("service_phone", "");
    }

    public String getServiceQQ() {
        return config.optString("service_qq", "");
    }

    public String getServiceUrl() {
        return config.optString("service_url", "");
    }

    /** The options of a profile field (income, marry, education, job); a value is its option's 1-based position. */
    public String[] getConfigArray(String key) {
        JSONArray options = config.optJSONArray(key);
        if (options == null) return null;
        String[] array = new String[options.length()];
        for (int i = 0; i < array.length; i++) {
            array[i] = options.optString(i);
        }
        return array;
    }

    /** The value of the option shown as text, or "" when no option is. */
    public String getConfigValue(String key, String text) {
        String[] options = getConfigArray(key);
        for (int i = 0; options != null && i < options.length; i++) {
            if (options[i].equals(text)) return String.valueOf(i + 1);
        }
        return "";
    }

    /** The options of a field kept as a number in a range ({min, max}), e.g. height "150cm". */
    public String[] getArrangeConfigArray(String key, Context ctx) {
        JSONObject range = config.optJSONObject(key);
        if (range == null) return null;
        int min = range.optInt("min");
        String[] array = new String[Math.max(0, range.optInt("max") - min + 1)];
        for (int i = 0; i < array.length; i++) {
            array[i] = (min + i) + ctx.getString(R.string.height_unit);
        }
        return array;
    }

    /** The number a shown value starts with ("170cm" is 170), or "" when it holds none. */
    public String getArrangeConfigValue(String key, String text, Context ctx) {
        java.util.regex.Matcher number = java.util.regex.Pattern.compile("^\\s*(\\d+)").matcher(text == null ? "" : text);
        return number.find() ? number.group(1) : "";
    }
}
