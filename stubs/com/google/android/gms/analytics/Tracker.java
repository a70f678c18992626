// Stand-in for Google Analytics' tracker: it logs each hit.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        // Only logs, unlike the real tracker, which dispatches hits.
        android.util.Log.i("GoogleAnalytics", "hit " + hit);
    }
}
