/*
 * Shows one alert whose title, message and optional link come from the stored remote config, and
 * shows it at most once until init clears the displayed flag. When a link is set, the OK button
 * tracks it as an Alert cross-promotion and then opens it through RBUtils.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;

public class RBCustomAlertView {
    private static RBCustomAlertView instance;
    private Activity activity;
    private boolean displayed;

    public static RBCustomAlertView getInstance(Activity activity) {
        if (instance == null) {
            instance = new RBCustomAlertView();
        }
        // The single instance is repointed at each caller's activity, so the dialog and link
        // handling use whichever activity asked last.
        instance.activity = activity;
        return instance;
    }

    public void init() {
        displayed = false;
    }

    public void displayAlertViewIfNeeded() {
        JSONObject config = RBRemoteConfig.getInstance(activity).getConfig();
        final String url = config.optString("alert_url");
        // An empty or absent message shows nothing and leaves displayed false, so a config fetched
        // later can still show the alert.
        if (displayed || config.optString("alert_message").isEmpty()) {
            return;
        }
        displayed = true;
        new AlertDialog.Builder(activity).setTitle(config.optString("alert_title")).setMessage(config.optString("alert_message"))
                .setPositiveButton(android.R.string.ok, url.isEmpty() ? null : new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RBUtils.trackCrossPromotion(activity, "Alert", url);
                        RBUtils.openUrl(activity, url);
                    }
                }).show();
    }
}
