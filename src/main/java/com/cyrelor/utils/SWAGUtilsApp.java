/*
 * Base Application class that apps extend. It installs a crash handler that restarts the current
 * activity, then publishes the stored server URL and the API version to WebServiceInteraction and
 * sets up Facebook event logging. Subclasses provide the tracking hooks and SENDER_ID. Activities
 * must report themselves through setCurrentActivity for the crash restart to find an intent.
 * onLoggedIn starts a push-registration timer that retries until the server accepts the id, and
 * onLoggedOut stops it.
 */
package com.cyrelor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SWAGUtilsApp extends Application {

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    public enum AppType {
        Client,
        Geek
    }

    public HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    public AppType SWAGAppType;
    public RequestManager RequestManager;

    /**
     * Static, so it is shared process-wide; it stays null until onCreate has run.
     */
    public static AppEventsLogger logger;

    /**
     * Held only in memory, so every new process starts logged out until onLoggedIn is called.
     */
    private boolean isLoggedIn;

    /**
     * Read by the crash handler on any thread; null means a crash falls through to the previous
     * default handler.
     */
    private Activity mCurrentActivity;

    /**
     * -1 in either field means not yet measured; getScreenSize fills both together.
     */
    private int screenWidth = -1;
    private int screenHeight = -1;

    public SWAGUtilsApp() {
        RequestManager = new RequestManager();
        isLoggedIn = false;
        mCurrentActivity = null;
    }

    /**
     * Assigned in onCreate and used by the crash handler to build its PendingIntent.
     */
    Context context;

    /**
     * Passed to gcm.register, so a subclass must set it before onLoggedIn triggers registration.
     */
    protected String SENDER_ID;

    @Override
    public void onCreate() {
        SWAGLogger.Log(SWAGUtilsApp.class.getSimpleName(), "onCreate");

        // Captured before super.onCreate and before the handler is installed, so the handler's
        // PendingIntent always has a context.
        context = getBaseContext();
        super.onCreate();

        // On a RuntimeException while an activity is current, that activity's intent is relaunched
        // one second later with the extra "RestartError" set to true, and the process exits with
        // status 2. Other throwables, or none current, are logged and passed to the previous
        // default handler.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {

                e.printStackTrace();
                SWAGLogger.Log("UNCAUGHTEXCEPTION", e.toString() + e.getMessage());
                SWAGLogger.Error(e);
                if (e instanceof RuntimeException) {

                    SWAGLogger.LogDebug("RUNTIME");
                    if (mCurrentActivity != null) {
                        mCurrentActivity.runOnUiThread(new Runnable() {
                            @SuppressLint("NewApi")
                            @Override
                            public void run() {

                                // Schedule a restart of the current activity, then kill the process
                                Intent intent = mCurrentActivity.getIntent();
                                intent.putExtra("RestartError", true);
                                // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier
                                // pending intent for that code, so the new RestartError extra is
                                // the one delivered.
                                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
                                System.exit(2);
                            }
                        });
                        // Returning here skips the previous default handler, so the process ends
                        // through System.exit in the runnable instead.
                        return;
                    }
                }
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, e);
                }
            }
        });

        // Must run before the read below, so that on first launch the preference already holds the
        // live link.
        initializeLiveServerUrlIfNeeded(context);

        String serverUrl = Prefs.getStringProperty(context, "main_server_url");

        // These are static fields, so every later web service call uses this URL and version.
        WebServiceInteraction.service_url = serverUrl;
        WebServiceInteraction.app_version = getResources().getString(R.string.api_version);

        FacebookSdk.sdkInitialize(this);

        logger = AppEventsLogger.newLogger(this);
    }

    private void initializeLiveServerUrlIfNeeded(Context context) {
        // Writes only when the key is absent, so a URL stored earlier is kept over the resource
        // value.
        if (!Prefs.containsProperty(context, "main_server_url")) {
            Prefs.setStringProperty(context, "main_server_url", getString(R.string.live_server_link));
        }
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void onLoggedIn() {
        isLoggedIn = true;
        SWAGLogger.LogDebug("SWAGUtilsApp registerForPushNotification");
        // Registration runs on a timer thread, so this returns at once.
        registerForPushNotification(this);
    }

    public void onLoggedOut() {
        isLoggedIn = false;
        cancelegisterForPushNotification();
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        mCurrentActivity = currentActivity;
    }

    public static void displayToastOnScreenCenter(Activity activity, String textToShow) {
        if (textToShow != null && !textToShow.isEmpty() && activity != null) {
            Toast notification = Toast.makeText(activity, textToShow, Toast.LENGTH_LONG);
            notification.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            notification.show();
        }
    }

    /**
     * Dimensions measured on the first call are cached and returned on every later call without
     * asking the WindowManager again.
     */
    public DisplayMetrics getScreenSize() {
        DisplayMetrics outMetrics = new DisplayMetrics();

        if (screenHeight >= 0 && screenWidth >= 0) {
            outMetrics.heightPixels = screenHeight;
            outMetrics.widthPixels = screenWidth;
        } else {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(outMetrics);
            screenHeight = outMetrics.heightPixels;
            screenWidth = outMetrics.widthPixels;
        }

        return outMetrics;
    }

    public boolean checkInternetConnection(final Activity activity) {
        return checkInternetConnection(activity, true);
    }

    public boolean checkInternetConnection() {
        return checkInternetConnection(null, false);
    }

    /**
     * With no active network, or one that is not connected, the result is false. A toast is shown
     * only when showError is set and an activity is given, so the no-argument overload never shows
     * one.
     */
    private boolean checkInternetConnection(final Activity activity, boolean showError) {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if (!isConnected &&
                showError &&
                activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, getResources().getString(R.string.check_inet), Toast.LENGTH_LONG).show();
                }
            });
        }

        return isConnected;
    }

    /**
     * Null until the first login; a cancelled Timer cannot be reused, so each registration creates
     * a new one.
     */
    private Timer sendPushTimer;

    private void registerForPushNotification(Application application) {
        final Application app = application;

        // Stops any earlier timer first, so two registration loops never run at once.
        cancelegisterForPushNotification();

        sendPushTimer = new Timer();

        // Retry every 2 seconds until the registration id has been sent to the server
        sendPushTimer.schedule(new TimerTask() {
            @Override
            public synchronized void run() {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);
                    String regId = gcm.register(SENDER_ID);

                    // The token is read from preferences on each attempt, so a token saved after
                    // login is picked up on the next run.
                    WebServiceInteraction.token = Prefs.getStringProperty(app, "pref_last_token");

                    // A false result, like an IOException, leaves the timer running, and the next
                    // attempt follows 2000 ms later.
                    boolean bSuccess = WebServiceInteraction.sendRegistrationId(regId);
                    if (bSuccess) {
                        sendPushTimer.cancel();
                    }
                } catch (IOException ex) {
                    SWAGLogger.Log("registerForPushNotification", "failed : " + ex.getMessage());
                }
            }

        }, 0, 2000);
    }

    private void cancelegisterForPushNotification() {
        if (sendPushTimer != null)
            sendPushTimer.cancel();
    }

    /**
     * An empty string means no country has been set; getCountry then falls back to the network
     * country.
     */
    private String Country = "";

    /**
     * An empty Country is not filled in here, so the TelephonyManager is queried on every call
     * until setCountry stores a non-empty value.
     */
    public String getCountry() {
        if (Country.isEmpty()) {

            TelephonyManager tm = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String countryCodeValue = tm.getNetworkCountryIso();

            SWAGLogger.Log(SWAGUtilsApp.class.getSimpleName(), "getCountry empty, countryCodeValue " + countryCodeValue);

            return countryCodeValue;
        } else {
            SWAGLogger.Log(SWAGUtilsApp.class.getSimpleName(), "getCountry " + Country);
            return Country;
        }
    }

    /**
     * Lower-cased with Locale.ENGLISH so the result does not depend on the device locale; null
     * clears it back to the network fallback.
     */
    public void setCountry(String country) {
        SWAGLogger.Log(SWAGUtilsApp.class.getSimpleName(), "setCountry " + country);

        if (country != null)
            Country = country.toLowerCase(Locale.ENGLISH);
        else
            Country = "";
    }

    /**
     * Analytics hooks each concrete app must implement.
     */
    public abstract void sendTracker(String screenName);

    public abstract void sendEvent(String eventCategory, String eventLabel);

    public abstract void sendEvent(int eventCategory, int eventLabel);

    /**
     * Returns "v." plus the versionName; if the package lookup fails the result is just "v.".
     */
    public String getVersion() {

        String version = "";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "v." + version;
    }
}
