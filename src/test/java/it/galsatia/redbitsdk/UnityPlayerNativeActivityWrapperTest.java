/*
 * Robolectric tests drive UnityPlayerNativeActivityWrapper through its lifecycle and check what
 * the SDK visibly does: URLs opened from push data, alarms and the notifications they post,
 * remote-config alerts and interstitials, and splash timing. A local HttpServer on port 8917
 * serves the config, and the test swaps its reply between steps.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityWrapperTest {
    /**
     * Passes the push payload as com.parse.Data on a launcher intent, then runs the activity
     * through setup up to resumed.
     */
    private static ActivityController<UnityPlayerNativeActivityWrapper> launch(String push) {
        return Robolectric.buildActivity(UnityPlayerNativeActivityWrapper.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).putExtra("com.parse.Data", push)).setup();
    }

    private static String opened(UnityPlayerNativeActivityWrapper activity) {
        // Idles the main looper first so posted work runs before the next started activity is
        // read; that activity's data string is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times with 100 ms sleeps, about ten seconds, then asserts, so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void launch() {
        var controller = launch("{\"url\":\"market://a\"}");
        var activity = controller.get();
        assertTrue(activity.getScreenWidth() > 0 && activity.getScreenHeight() > 0 && activity.getScreenInches() > 0);
        assertEquals("market://a", opened(activity));
        assertTrue(ShadowLog.getLogs().toString().contains("action=Push"));
        // A malformed payload "{" must start nothing.
        controller.pause().newIntent(new Intent().putExtra("com.parse.Data", "{")).resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.pause().newIntent(new Intent().putExtra("com.parse.Data", "{\"url\":\"market://b\"}")).resume();
        assertEquals("market://b", opened(activity));

        controller.pause().stop();
        var pauseTime = android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getLong("ON_PAUSE_TIME", 0);
        var alarm = shadowOf(activity.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm();
        // 24 * 3600000 is 24 hours in ms, so the first scheduled alarm must fall one day after the
        // stored pause time.
        assertEquals(pauseTime + 24 * 3600000, alarm.getTriggerAtMs());
        // Fires the receiver by hand with the intent saved in the alarm's PendingIntent, instead
        // of waiting for the alarm.
        new RBUtils.NotificationReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
        var notifications = shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
        assertEquals("Your carpet is waiting!", shadowOf(notifications.get(0)).getContentText());
    }

    @Test
    public void remoteConfigAlertAndInterstitial() throws Exception {
        // A one-element array lets the server lambda see later replies; the first reply "{" is
        // malformed JSON.
        String[] answer = {"{"};
        var server = HttpServer.create(new java.net.InetSocketAddress("localhost", 8917), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, answer[0].length());
            exchange.getResponseBody().write(answer[0].getBytes());
            exchange.close();
        });
        server.start();
        var controller = launch("{}");
        var activity = controller.get();
        var config = RBRemoteConfig.getInstance(activity);
        var defaults = config.getConfig().toString();
        waitFor(() -> ShadowLog.getLogs().toString().contains("loadRemoteConfig org.json.JSONException"));
        // The failed parse must leave the stored defaults unchanged and show no dialog.
        assertEquals(defaults, config.getConfig().toString());
        var dialogs = ShadowDialog.getShownDialogs();
        assertTrue(dialogs.isEmpty());

        answer[0] = "{\"alert_message\":\"Play\",\"alert_url\":\"market://alert\",\"interstitial_url\":\"http://localhost/c\"}";
        controller.pause().resume();
        // The first resume only starts the fetch; the test waits until the new config is stored.
        waitFor(() -> config.getConfig().has("alert_message"));
        controller.pause().resume();
        // After the next resume exactly one dialog, the alert, is shown.
        assertEquals(1, dialogs.size());
        controller.pause().stop().restart().start().resume();
        // The interstitial appears only after a stop and restart, as the second shown dialog.
        assertEquals(2, dialogs.size());
        assertTrue(activity.interstitialOnScreen);
        var page = (android.webkit.WebView) ((ViewGroup) dialogs.get(1).findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost/c", shadowOf(page).getLastLoadedUrl());
        // Simulates a tap on a link inside the page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://campaign");
        assertEquals("market://campaign", opened(activity));
        assertTrue(!dialogs.get(1).isShowing() && !activity.interstitialOnScreen);
        controller.pause().resume();
        // A further resume adds no dialog, since both the alert and the interstitial are flagged
        // as already shown.
        assertEquals(2, dialogs.size());
        ((AlertDialog) dialogs.get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://alert", opened(activity));
        server.stop(0);
    }

    @Test
    public void splash() {
        launch("{}");
        long launched = System.currentTimeMillis();
        var activity = launch("{}").get();
        var splash = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        activity.checkSplash();
        long sinceLaunch = System.currentTimeMillis() - launched;
        // The looper is advanced to 1999 ms after launch, allowing for the real time already
        // spent, and then 1 ms more, so the splash must stay attached until 2000 ms and be gone at
        // 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999 - sinceLaunch));
        assertNotNull(splash.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sinceLaunch + 1));
        assertNull(splash.getParent());
    }
}
