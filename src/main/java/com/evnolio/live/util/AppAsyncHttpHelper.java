package com.evnolio.live.util;

import com.evnolio.live.AppUser;
import com.evnolio.live.config.PayConfig;

import org.json.JSONObject;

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

    private static AsyncHttpHelper.RequestParams withSession(AsyncHttpHelper.RequestParams params) {
        AsyncHttpHelper.RequestParams p = params != null ? params : new AsyncHttpHelper.RequestParams();
        int uid = AppUser.getInstance().getUser().getId();
        if (uid > 0 && !p.has("uid")) p.put("uid", String.valueOf(uid));
        if (PayConfig.getSESSION_ID() != null && !p.has("session_id")) p.put("session_id", PayConfig.getSESSION_ID());
        return p;
    }
}
