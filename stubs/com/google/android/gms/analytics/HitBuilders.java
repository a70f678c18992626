// Stand-in for Google Analytics' hit builders: an event is a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder extends HashMap<String, String> {
        public EventBuilder(String category, String action) {
            // The real builder also records the event hit type.
            put("category", category);
            put("action", action);
        }

        public EventBuilder setLabel(String label) {
            put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return this;
        }
    }
}
