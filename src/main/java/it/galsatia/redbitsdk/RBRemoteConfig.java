/*
 * Keeps one JSON config as a string under RB_REMOTE_CONFIG in the default shared preferences.
 * Defaults are copied from a raw resource when that key is absent. A background thread then
 * replaces them with the document fetched from the configured URL. getConfig parses the stored
 * string on every call, so readers see a fetched config only on a later call, after the fetch has
 * committed.
 */
package it.galsatia.redbitsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.ixnolix.magiccarpet.R;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class RBRemoteConfig {
    private static RBRemoteConfig instance;
    private Context context;

    public static RBRemoteConfig getInstance(Context context) {
        if (instance == null) {
            instance = new RBRemoteConfig();
        }
        // Only the application context is kept, so the shared instance holds no activity.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void initDefaultsIfNeeded() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Seeds only when the key is absent, so a config fetched on an earlier run survives later
        // launches.
        if (!preferences.contains("RB_REMOTE_CONFIG")) {
            // The \A delimiter makes next() return the whole resource as one token.
            Scanner defaults = new Scanner(context.getResources().openRawResource(R.raw.remote_config_defaults)).useDelimiter("\\A");
            preferences.edit().putString("RB_REMOTE_CONFIG", defaults.next()).commit();
        }
    }

    public void loadRemoteConfig() {
        final String url = context.getString(R.string.rb_remote_config_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Scanner scanner = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
                    // Parsing before storing means a malformed reply throws JSONException, and the
                    // stored config is left as it was.
                    String json = new JSONObject(scanner.next()).toString();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("RB_REMOTE_CONFIG", json).commit();
                } catch (Exception e) {
                    // Any failure, network or parse, is only logged, and the previous config stays
                    // in use.
                    RBUtils.debugLog("RBRemoteConfig::loadRemoteConfig " + e);
                }
            }
        }).start();
    }

    public JSONObject getConfig() {
        try {
            // A missing key gives "{}", an empty object; a stored string that fails to parse also
            // yields an empty object.
            return new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString("RB_REMOTE_CONFIG", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
