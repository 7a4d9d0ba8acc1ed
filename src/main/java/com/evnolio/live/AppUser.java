package com.evnolio.live;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnolio.live.application.PMLokApp;
import com.evnolio.live.bean.User;
import com.evnolio.live.bean.UserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import java.util.Map;

/**
 * The logged-in user, its saved copy and the user's settings.
 */
public class AppUser {
    private static AppUser instance;
    private final Gson gson = new Gson();
    private User user;
    private UserInfo userInfo;
    private boolean login;
    private int visitTime;

    private AppUser() {
        User saved = gson.fromJson(getSettings().getString("user", null), User.class);
        user = saved != null ? saved : new User();
    }

    public static synchronized AppUser getInstance() {
        if (instance == null) instance = new AppUser();
        return instance;
    }

    public User getUser() {
        return user;
    }

    public SharedPreferences getSettings() {
        return PMLokApp.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /** Takes the user fields that the JSON holds; the others keep their values. */
    public synchronized void parseUser(JSONObject json) {
        if (json == null) return;
        user = merge(user, json, User.class);
        userInfo = merge(userInfo, json, UserInfo.class);
    }

    private <T> T merge(T into, JSONObject json, Class<T> type) {
        JsonObject merged = into == null ? new JsonObject() : gson.toJsonTree(into).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json.toString()).getAsJsonObject().entrySet()) {
            merged.add(e.getKey(), e.getValue());
        }
        return gson.fromJson(merged, type);
    }

    /** The profile of the last user reply; null before any. */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getUid() {
        return String.valueOf(user.getId());
    }

    /** When the user last looked at the visitors (the server's visit_time). */
    public void setVisitTime(int visitTime) {
        this.visitTime = visitTime;
    }

    public synchronized void saveUser() {
        getSettings().edit().putString("user", gson.toJson(user)).apply();
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public boolean isLogin() {
        return login;
    }

    /** Keeps when the user last sent a chat message. */
    public void setChatReplyDate() {
        getSettings().edit().putLong("chat_reply_date", System.currentTimeMillis()).apply();
    }

    /** Takes the gold balance the server reported and saves the user. */
    public void updateGold(int count) {
        user.setGiftCount(count);
        saveUser();
    }
}
