/*
 * Wraps AsyncHttpHelper for the app's server: httpsGet and httpsPost prefix the path with
 * ServerUrlManager's current base URL and add session parameters through withSession before
 * sending. generateDeviceId keeps one random UUID per install in private preferences.
 */
package com.evnolio.live.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnolio.live.AppUser;
import com.evnolio.live.application.PMLokApp;
import com.evnolio.live.config.PayConfig;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Requests to the app's server: the path goes after the current base URL, and the logged-in
 * user's uid and session id are attached.
 */
public class AppAsyncHttpHelper {

    public static void httpsGet(String path, AsyncHttpHelper.RequestParams params, AsyncHttpHelper.OnHttpListener<JSONObject> listener) {
        AsyncHttpHelper.getInstance().request(ServerUrlManager.getInstance().getBaseUrl() + path, false, withSession(params), listener);
    }

    public static void httpsPost(String path, AsyncHttpHelper.RequestParams params, AsyncHttpHelper.OnHttpListener<JSONObject> listener) {
        AsyncHttpHelper.getInstance().request(ServerUrlManager.getInstance().getBaseUrl() + path, true, withSession(params), listener);
    }

    /** This install's id: made once, then kept in the preferences. */
    public static synchronized String generateDeviceId() {
        SharedPreferences prefs = PMLokApp.getInstance().getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        // The method is synchronized, so two first calls cannot store different ids. apply writes
        // in the background, but the in-memory preferences return the new id at once.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    private static AsyncHttpHelper.RequestParams withSession(AsyncHttpHelper.RequestParams params) {
        // Callers may pass null and get a fresh parameter set.
        AsyncHttpHelper.RequestParams p = params != null ? params : new AsyncHttpHelper.RequestParams();
        int uid = AppUser.getInstance().getUser().getId();
        // Values the caller already set are kept. uid is added only for a positive user id (a uid
        // of 0 sends none), and session_id only when one exists.
        if (uid > 0 && !p.has("uid")) p.put("uid", String.valueOf(uid));
        if (PayConfig.getSESSION_ID() != null && !p.has("session_id")) p.put("session_id", PayConfig.getSESSION_ID());
        return p;
    }
}
