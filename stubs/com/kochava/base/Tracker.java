// placeholder: NAV writes this
package com.kochava.base;

import android.content.Context;

public class Tracker {
    public static void configure(Configuration configuration) {
    }

    public static void sendEvent(Event event) {
    }

    public static class Configuration {
        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String guid) {
            return this;
        }

        public Configuration setAttributionUpdateListener(AttributionUpdateListener listener) {
            return this;
        }
    }

    public interface AttributionUpdateListener {
        void onAttributionUpdated(String attribution);
    }

    public static class Event {
        public Event(int type) {
        }

        public Event addCustom(String key, String value) {
            return this;
        }
    }
}
