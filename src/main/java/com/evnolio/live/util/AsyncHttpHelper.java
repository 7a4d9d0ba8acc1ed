/*
 * One shared instance sends GET or form-encoded POST requests on the executor that ApplicationUtil
 * provides, then posts the outcome back through a Handler on the main looper. request encodes the
 * params, builds the target URL, and reads a 200 reply through readAll to parse it as JSON. Any
 * other status, an unreadable body or any exception leaves success false and the JSONObject empty.
 * sendTranslate is request as a POST to its own address. RequestParams keeps insertion order, so
 * the encoded string lists the keys in the order they were put.
 */
package com.evnolio.live.util;

import android.os.Handler;
import android.os.Looper;

import com.cj.lib.app.util.AppLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs HTTP requests off the main thread and answers on it, with a JSON object that is never null.
 */
public class AsyncHttpHelper {
    private static final AsyncHttpHelper instance = new AsyncHttpHelper();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AsyncHttpHelper getInstance() {
        return instance;
    }

    /** GET with the params as a query string, or POST with them as a form body. */
    public void request(String url, boolean post, RequestParams params, OnHttpListener<JSONObject> listener) {
        // The params are encoded on the caller's thread before the task is queued, so later puts
        // on the same RequestParams do not change this request; null params give an empty body.
        String body = params == null ? "" : params.encode();
        ApplicationUtil.INSTANCE.getExecutorService().execute(() -> {
            boolean success = false;
            JSONObject json = new JSONObject();
            try {
                String target = post || body.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + body;
                HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                // 10 s to connect and 20 s per read; a timeout throws into the catch below and is
                // reported as a failure.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                if (post) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Only status 200 is read; any other code, including other 2xx codes, keeps
                // success false. If the body is not valid JSON, the constructor throws before json
                // is reassigned, so the empty object is kept.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream()) {
                        json = new JSONObject(readAll(in));
                        success = true;
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                AppLog.e("AsyncHttpHelper", url + ": " + e);
            }
            // The lambda posted to the main thread needs effectively final copies of the two
            // mutable locals.
            boolean ok = success;
            JSONObject result = json;
            // With no listener the request is still sent and its result is dropped.
            if (listener != null) mainHandler.post(() -> listener.onHttpListener(ok, result));
        });
    }

    /**
     * Asks the translation service (at the "evnolio.translate" setting; by default the app server's /translate/api)
     * to translate the text in the params.
     */
    public void sendTranslate(RequestParams params, OnHttpListener<JSONObject> listener) {
        // The base URL is read on each call, so a change in ServerUrlManager applies to the next
        // translation.
        String url = System.getProperty("evnolio.translate", ServerUrlManager.getInstance().getBaseUrl() + "/translate/api");
        request(url, true, params, listener);
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The bytes are gathered first and decoded as UTF-8 only at the end, so a multibyte
        // character split across two reads stays intact.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    public static class RequestParams {
        /**
         * Putting an existing key again replaces its value but keeps its first position in the
         * encoded order.
         */
        private final Map<String, String> params = new LinkedHashMap<>();

        public void put(String key, String value) {
            params.put(key, value);
        }

        public boolean has(String key) {
            return params.containsKey(key);
        }

        String encode() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                // Form encoding: for example, key "q" with value "a b&c" gives "q=a+b%26c". A null
                // value yields "q=" with nothing after it.
                sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=');
                if (e.getValue() != null) sb.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            // Shows the raw, unencoded pairs, for logging.
            return params.toString();
        }
    }

    public interface OnHttpListener<T> {
        void onHttpListener(boolean httpSuccess, T t);
    }
}
