/*
 * Shows the page at the config's interstitial_url full screen, at most once per AdManager. It
 * shows only after setFirstExecution has stored RB_FIRST_EXECUTION_DONE. Any link followed inside
 * the page closes the dialog, is tracked as an Interstitial cross-promotion and is opened outside
 * through a VIEW intent. The wrapper's interstitialOnScreen flag is set while the dialog is up and
 * cleared on any dismissal, so no second interstitial can stack on it.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.galsatia.redbitsdk.RBRemoteConfig;
import it.galsatia.redbitsdk.RBUtils;
import it.galsatia.redbitsdk.UnityPlayerNativeActivityWrapper;

public class AdManager {
    private final UnityPlayerNativeActivityWrapper activity;
    /**
     * Set when shown and never reset, so one instance shows at most one interstitial.
     */
    private boolean shown;

    public AdManager(UnityPlayerNativeActivityWrapper activity) {
        this.activity = activity;
    }

    public void setFirstExecution() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("RB_FIRST_EXECUTION_DONE", true).commit();
    }

    public void showInterstitialIfNeeded() {
        String url = RBRemoteConfig.getInstance(activity).getConfig().optString("interstitial_url");
        if (shown || activity.interstitialOnScreen || url.isEmpty()
                || !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("RB_FIRST_EXECUTION_DONE", false)) {
            return;
        }
        shown = true;
        // Set before show so other callers checking the flag skip while this dialog is pending.
        activity.interstitialOnScreen = true;
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        WebView page = new WebView(activity);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Dismissing first runs the dismiss listener, which clears interstitialOnScreen.
                dialog.dismiss();
                RBUtils.trackCrossPromotion(activity, "Interstitial", link);
                RBUtils.openUrl(activity, link);
                return true;
            }
        });
        page.loadUrl(url);
        dialog.setContentView(page);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs for every kind of dismissal, including back, so the flag never stays stuck.
                activity.interstitialOnScreen = false;
            }
        });
        dialog.show();
    }
}
