/*
 * Extends the Unity native player activity to lay a full-screen splash image over the game, open a
 * url carried in a push payload, and drive the ad manager, custom alert view and remote config
 * through the activity lifecycle. onCreate and onNewIntent only record the payload url in openUrl
 * and urlToOpen, and onResume consumes it, so the url opens once on the next resume. The ad
 * manager exists only while the network was reachable at creation or at some resume, so every use
 * is guarded against null. The screen size read in onCreate is the fallback for the real pixel
 * size used by getScreenInches.
 */
package it.galsatia.redbitsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.unity3d.player.UnityPlayerNativeActivity;

import it.galsatia.redbitsdk.campaignmanagement.AdManager;
import it.ixnolix.magiccarpet.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerNativeActivityWrapper extends UnityPlayerNativeActivity {
    // Variables
    private ImageView splash;
    private Context context;
    /**
     * Creation time in milliseconds, used by checkSplash to keep the splash up for at least 2000
     * ms.
     */
    private long startTime;
    private boolean openUrl = false;
    private String urlToOpen;
    private boolean userLoggedIn = false;
    private boolean popupDisplayed = false;
    private boolean interstitialDisplayed = false;
    public boolean interstitialOnScreen = false;
    private RBCustomAlertView rbCustomAlertView;
    private int screenWidth;
    private int screenHeight;
    private int screenWidthPixel;
    private int screenHeightPixel;
    /**
     * Stays null until onCreate or some onResume sees a connected network.
     */
    private AdManager internalInterstitialManager;

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives a null NetworkInfo, so this returns false then as well as when a
        // network exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Activity Lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.startTime = System.currentTimeMillis();
        this.splash = new ImageView(this);
        this.splash.setImageResource(R.drawable.splash);
        // addContentView stacks the splash above the player's existing content rather than
        // replacing it.
        addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Kept for onPause, which writes the default shared preferences through the application
        // context.
        this.context = getApplicationContext();

        // Without connectivity the manager stays null; onResume retries creation each time the
        // activity comes back.
        if (isNetworkAvailable() && (internalInterstitialManager == null)) {
            this.internalInterstitialManager = new AdManager(this);
        }

        Bundle extras = getIntent().getExtras();

        // A payload that is not valid JSON is only logged, leaving openUrl and urlToOpen as they
        // were.
        if ((extras != null) && (extras.containsKey("com.parse.Data"))) {
            try {
                JSONObject jsonObject = new JSONObject(extras.getString("com.parse.Data"));
                if (jsonObject.has("url")) {
                    openUrl = true;
                    urlToOpen = jsonObject.getString("url");
                }
            } catch (JSONException e) {
                RBUtils.debugLog("RedBitCocosActivity::onCreate" + e.getMessage());
            }
        }

        // The alert view is initialised here so that onResume can ask it to display.
        this.rbCustomAlertView = RBCustomAlertView.getInstance(this);
        this.rbCustomAlertView.init();

        // Init RemoteConfig with defaults
        RBRemoteConfig.getInstance(this).initDefaultsIfNeeded();

        //fetching screen size
        DisplayMetrics metrics = new DisplayMetrics();
        // The metrics describe the display area reported by getMetrics; setRealDeviceSizeInPixels
        // may replace these values with the full physical size.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if ((extras != null) && (extras.containsKey("com.parse.Data"))) {
            try {
                // Same parsing as onCreate, so a push arriving while the activity already exists
                // opens its url on the following onResume.
                JSONObject jsonObject = new JSONObject(extras.getString("com.parse.Data"));
                if (jsonObject.has("url")) {
                    openUrl = true;
                    urlToOpen = jsonObject.getString("url");
                }
            } catch (JSONException e) {
                RBUtils.debugLog("UnityActivityWrapper::onNewIntent " + e.getMessage());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        RBUtils.debugLog("RedBitCocosActivity::onStart");
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        RBUtils.debugLog("RedBitCocosActivity::onResume");

        if (openUrl && urlToOpen != null) {
            // The fields are cleared before opening, so a later resume does not track and open the
            // same url again.
            String url = urlToOpen;
            openUrl = false;
            urlToOpen = null;
            RBUtils.trackCrossPromotion(this,"Push",url);
            RBUtils.openUrl(this, url);
        }

        RBRemoteConfig.getInstance(this).loadRemoteConfig();

        // Creates the manager late when the network was missing in onCreate but is available now.
        if (isNetworkAvailable() && (internalInterstitialManager == null)) {
            this.internalInterstitialManager = new AdManager(this);
        }

        this.rbCustomAlertView.displayAlertViewIfNeeded();
        if (internalInterstitialManager != null) {
            this.internalInterstitialManager.showInterstitialIfNeeded();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        RBUtils.debugLog("RedBitCocosActivity::onPause");
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        prefEditor.putLong("ON_PAUSE_TIME", System.currentTimeMillis());
        // commit writes synchronously, so the pause time is stored before the activity goes
        // further into the background.
        prefEditor.commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        RBUtils.debugLog("RedBitCocosActivity::onStop");
        RBUtils.scheduleLocalNotifications(this);
        // Both the network check and the null check must pass; otherwise setFirstExecution is
        // skipped for this stop.
        if (isNetworkAvailable() && (internalInterstitialManager != null)) {
            this.internalInterstitialManager.setFirstExecution();
        }
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RBUtils.debugLog("RedBitCocosActivity::onDestroy");
        // Ends the whole process once the activity is destroyed, so nothing in the process
        // outlives this activity.
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RBUtils.debugLog("RedBitCocosActivity::onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
    }

    public void removeSplash() {
        if (splash != null) {
            ((ViewGroup) splash.getParent()).removeView(splash);
            // Clearing the reference makes repeated calls, and the delayed removal posted by
            // checkSplash, do nothing.
            splash = null;
        }
    }


    public void checkSplash() {
        if (splash != null) {
            long now = System.currentTimeMillis();
            // Example: a call 500 ms after onCreate posts removal with a 1500 ms delay, so the
            // splash lasts 2000 ms in total; a call after 2000 ms removes it at once.
            if (now - startTime < 2000) {
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, such as the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeSplash();
                    }
                }, 2000 - (now - startTime));
            } else {
                removeSplash();
            }

        }
    }

    /**
     * Public methods
     */

    public void setPopupDisplayed(boolean newValue) {
        popupDisplayed = newValue;
    }

    public void setInterstitialDisplayed(boolean newValue) {
        interstitialDisplayed = newValue;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public double getScreenInches(){
        setRealDeviceSizeInPixels();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // xdpi is a float, so the division yields inches: 1080 px at 480 dpi gives 2.25, and with
        // 1920 px at 480 dpi for 4, the diagonal is sqrt(5.0625 + 16), about 4.59.
        double x = Math.pow(screenWidthPixel/dm.xdpi,2);
        double y = Math.pow(screenHeightPixel/dm.ydpi,2);
        return Math.sqrt(x+y);
    }

    private void setRealDeviceSizeInPixels() {
        Display display = getWindowManager().getDefaultDisplay();

        // These metrics values remain whenever the API level matches neither branch or reflection
        // throws.
        screenWidthPixel = screenWidth;
        screenHeightPixel = screenHeight;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // On API 14 to 16 the raw size comes from getRawWidth and getRawHeight, called
                // through reflection.
                screenWidthPixel = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                screenHeightPixel = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }
        // includes window decorations (statusbar bar/menu bar)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            try {
                Point realSize = new Point();
                // getRealSize fills the Point in place, so its coordinates are read only after the
                // invoke returns without throwing.
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                screenWidthPixel = realSize.x;
                screenHeightPixel = realSize.y;
            } catch (Exception ignored) {
            }
    }

}
