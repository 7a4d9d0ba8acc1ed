/*
 * Stand-in for the Kochava tracker SDK (com.kochava.base, not served): keeps its configuration and the events it is
 * given, and sends nothing (a tracker is an outside service).
 */
package com.kochava.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    private static Configuration configuration;
    private static final List<Event> events = new ArrayList<>();

    private Tracker() {
    }

    public static synchronized void configure(Configuration configuration) {
        Tracker.configuration = configuration;
    }

    /**
     * Kochava's SDK sends each event on to its servers; this stub only appends it to a list, which
     * is never read or cleared.
     */
    public static synchronized void sendEvent(Event event) {
        events.add(event);
    }

    public interface AttributionUpdateListener {
        void onAttributionUpdated(String attribution);
    }

    public static class Configuration {
        final Context context;
        String appGuid;
        AttributionUpdateListener attributionUpdateListener;

        public Configuration(Context context) {
            this.context = context.getApplicationContext();
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        public Configuration setAttributionUpdateListener(AttributionUpdateListener listener) {
            this.attributionUpdateListener = listener;
            return this;
        }
    }

    public static class Event {
        final int type;
        final Map<String, String> custom = new LinkedHashMap<>();

        public Event(int type) {
            this.type = type;
        }

        public Event addCustom(String key, String value) {
            custom.put(key, value);
            return this;
        }
    }
}
