/*
 * Stand-in for SVGAPlayer's parser (com.opensource.svgaplayer, JitPack only, not served). SVGA playback is a
 * renderer: this stand-in fetches the file from its URL off the main thread and answers on the main thread
 * with an entity when the file came, or onError when it did not; it does not read the animation inside.
 */
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SVGAParser {

    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    private static final ExecutorService loader = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SVGAParser(Context context) {
    }

    public void decodeFromURL(URL url, ParseCompletion callback) {
        loader.execute(() -> {
            boolean loaded = false;
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream()) {
                        loaded = in.readAllBytes().length > 0;
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                loaded = false;
            }
            boolean ok = loaded;
            mainHandler.post(() -> {
                if (ok) {
                    callback.onComplete(new SVGAVideoEntity(url.toString()));
                } else {
                    callback.onError();
                }
            });
        });
    }
}
