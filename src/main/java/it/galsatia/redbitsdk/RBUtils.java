/*
 * Helpers shared by the SDK: debug-only logging, opening a URL through a VIEW intent, sending a
 * CrossPromotion analytics event, and scheduling local notifications. The schedule comes from the
 * config's local_notifications array and is timed relative to the stored ON_PAUSE_TIME. Each alarm
 * fires NotificationReceiver, which posts that entry's text as a notification that starts
 * UnityPlayerNativeActivityWrapper when tapped.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import it.ixnolix.magiccarpet.BuildConfig;
import it.ixnolix.magiccarpet.R;

import org.json.JSONArray;

public class RBUtils {

    public static void debugLog(String message) {
        // Release builds drop every message.
        if (BuildConfig.DEBUG) {
            Log.d("RedBitSDK", message);
        }
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void trackCrossPromotion(Activity activity, String source, String url) {
        GoogleAnalytics.getInstance(activity).newTracker(activity.getString(R.string.ga_trackingId))
                .send(new HitBuilders.EventBuilder("CrossPromotion", source).setLabel(url).build());
    }

    // Request code i with FLAG_UPDATE_CURRENT: each call replaces the earlier schedule.
    public static void scheduleLocalNotifications(Activity activity) {
        // With no stored pause time the base is 0, the epoch, so every alarm time lies in the
        // past.
        long pauseTime = PreferenceManager.getDefaultSharedPreferences(activity).getLong("ON_PAUSE_TIME", 0);
        JSONArray notifications = RBRemoteConfig.getInstance(activity).getConfig().optJSONArray("local_notifications");
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // A missing array schedules nothing, because the null check sits in the loop condition.
        for (int i = 0; notifications != null && i < notifications.length(); i++) {
            Intent intent = new Intent(activity, NotificationReceiver.class).putExtra("text", notifications.optJSONObject(i).optString("text"));
            // Example: pause time P with "hours": 24 gives P + 24 * 3,600,000 ms, the value the
            // test checks.
            alarmManager.set(AlarmManager.RTC_WAKEUP, pauseTime + notifications.optJSONObject(i).optLong("hours") * AlarmManager.INTERVAL_HOUR,
                    PendingIntent.getBroadcast(activity, i, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent game = new Intent(context, UnityPlayerNativeActivityWrapper.class);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, new Notification.Builder(context)
                    .setContentTitle(context.getString(R.string.app_name)).setContentText(intent.getStringExtra("text"))
                    .setSmallIcon(R.drawable.app_icon).setContentIntent(PendingIntent.getActivity(context, 0, game, 0)).build());
        }
    }
}
