// Stand-in for Google Analytics, which no registry serves: it logs what it is given.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        // Makes a fresh object on each call in this stub, unlike the real singleton.
        return new GoogleAnalytics();
    }

    public void reportActivityStart(Activity activity) {
        Log.i("GoogleAnalytics", "start " + activity);
    }

    public void reportActivityStop(Activity activity) {
        Log.i("GoogleAnalytics", "stop " + activity);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
