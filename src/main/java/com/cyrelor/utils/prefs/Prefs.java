/*
 * Stores and reads the app's simple settings in one private SharedPreferences file named "prefs",
 * using the public string constants as keys. Every accessor opens the file through getPrefs, so
 * with a null context reads return their default (empty string, 0, false or the given long) and
 * writes are skipped. Writes call commit, so they finish before the method returns. writeLocation
 * and readLocation keep a MapPlace as an address and two floats. setManualPush and getManualPush
 * keep a last-in first-out stack of JSON strings under numbered keys, counted by a static field.
 */
package com.cyrelor.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.entities.UserRole;

import java.util.UUID;

/**
 * Class for storing simple values in shared preferences
 */
public class Prefs {

    public static final String hasRated = "hasRated";

    /**
     * The address key is written and read together with the private lat and lng keys, only by
     * writeLocation and readLocation.
     */
    public static final String address = "address";
    private static final String lat = "lat";
    private static final String lng = "lng";
    public static final String uuidClient = "uuidClient";
    public static final String uuidGeek = "uuidGeek";
    public static final String filterSkills = "filterSkills";
    public static final String filterCerts = "filterCerts";
    public static final String filterMaxPrice = "filterMaxPrice";
    public static final String shouldShowHelpDialog = "shouldShowHelpDialog";
    public static final String shouldWarnNotActivated = "shouldWarnNotActivated";
    public static final String shouldNotShowLocationSettings = "shouldNotShowLocationSettings";
    public static final String shouldShowHiringWizard = "shouldShowHiringWizard";
    public static final String main_server_url = "main_server_url";
    public static final String twilioToken = "tvilio_token";
    public static final String shouldOfferToRateCustomer = "shouldOfferToRateCustomer";
    public static final String shouldOfferToContactClient = "shouldOfferToContactClient";
    public static final String ridePaused = "ridePaused";
    public static final String rideStartTime = "rideStartTime";
    public static final String rideFinish = "rideFinish";
    public static final String workTime = "workTime";

    public static final String geekStatus = "geekStatus";

    public static final String linkedinAvatar = "linkedinAvatar";

    public static final String geek_has_accepted_message_shown = "geek_has_accepted_message_shown";
    public static final String you_have_arrived_message_shown = "you_have_arrived_message_shown";
    public static final String geek_has_arrived_message_shown = "geek_has_arrived_message_shown";

    public static final String LoginMethod = "pref_login_method";
    public static final String requestedGeek = "requestedGeek";

    public static final String LastToken = "pref_last_token";
    public static final String notificationStatus = "notificationStatus";
    public static final String googleImage = "googleImage";
    public static final String googleSignUp = "gpSignUp";
    public static final String facebookSignUp = "fbSignUp";
    public static final String linkedInSignUp = "linkedInSignUp";
    public static final String lastPushClickDate = "lastPushClickDate";
    public static final String lastCheckPushOnDate = "lastCheckPushOnDate";
    public static final String PREF_SET_SKILLS = "pref_set_skills";
    public static final String PREF_SET_AVATAR = "pref_set_avatar";
    public static final String PREF_REF="pref_ref";
    public static final String isWorkOptionsRemote = "isWorkOptionsRemote";

    public static final String lastStatus = "lastStatus";
    public static final String lastStatusText = "lastStatusText";
    public static final String lastException = "lastException";
    public static final String lastExceptionText = "lastExceptionText";
    public static final String manualPush = "manual_push";

    public static final String lastRateDate = "lastRateDate";

    private static final String PrefsFile = "prefs";
    /**
     * Number of stacked manual push entries, held only in memory and not in the file; it is the
     * suffix of the manual_push key, so a value of 2 means manual_push1 and manual_push2 are in
     * use.
     */
    public static int manualPushNumber = 0;
    public static final String workOptionsFilter = "workOptionsFilter";


    /**
     * Returns "" rather than null when the key is absent or the context is null, so callers can
     * test isEmpty directly.
     */
    public static String getStringProperty(Context ctx, String key) {
        String string = "";
        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null) {
            string = prefs.getString(key, "");
        }
        return string;
    }

    public static int getIntProperty(Context ctx, String key) {
        int i = 0;
        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null) {
            i = prefs.getInt(key, 0);
        }
        return i;
    }

    /**
     * Unlike the other getters, the fallback is the caller's defaultValue, used both for a null
     * context and for a missing key.
     */
    public static long getLongProperty(Context ctx, String key, long defaultValue) {
        long i = defaultValue;
        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null) {
            i = prefs.getLong(key, defaultValue);
        }
        return i;
    }

    public static boolean getBooleanProperty(Context ctx, String key) {
        boolean bool = false;
        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null) {
            bool = prefs.getBoolean(key, false);
        }
        return bool;
    }

    public static void setStringProperty(Context ctx, String key, String value) {
        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null) {
            prefs.edit().putString(key, value).commit();
        }
    }

    public static void setIntegerProperty(Context ctx, String key, int value) {
        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null) {
            prefs.edit().putInt(key, value).commit();
        }
    }

    public static void setLongProperty(Context ctx, String key, long value) {
        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null) {
            prefs.edit().putLong(key, value).commit();
        }
    }

    public static void setBooleanProperty(Context ctx, String key, boolean value) {
        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).commit();
        }
    }

    /**
     * MODE_PRIVATE limits the file to this app; a null context yields null, which every caller
     * checks before use.
     */
    private static SharedPreferences getPrefs(Context ctx) {
        if (ctx != null) {
            return ctx.getSharedPreferences(PrefsFile, Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Removes only the given key; the rest of the file stays.
     */
    public static void clearPreferences(Context ctx, String key) {
        SWAGLogger.LogDebug("Prefs : clearPreferences " + key + " " + ctx.getPackageName());

        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null) {
            prefs.edit().remove(key).commit();
        }

    }


    /**
     * Returns a per-role identifier, creating and saving a random UUID the first time it is asked
     * for, so later calls for the same role return the same value until the key is cleared. Client
     * and Geek use separate keys; any other role gets "" and nothing is stored.
     */
    public static String getUUID(Context context, UserRole role) {
        String uuidKey = "";
        switch (role) {
            case Client:
                uuidKey = uuidClient;
                break;
            case Geek:
                uuidKey = uuidGeek;
                break;
            default:
                break;
        }
        String uuid = "";
        if (!uuidKey.isEmpty()) {
            uuid = Prefs.getStringProperty(context, uuidKey);
            // An empty stored value counts as missing, so it is replaced as well.
            if (uuid.isEmpty()) {
                uuid = UUID.randomUUID().toString();
                Prefs.setStringProperty(context, uuidKey, uuid);
            }
        }
        return uuid;
    }


    public static boolean containsProperty(Context ctx, String key) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs == null ? false : prefs.contains(key);
    }

    /**
     * Doubles are narrowed to float, which keeps about seven significant digits, so a latitude of
     * 51.5073509 reads back near 51.50735; place must not be null.
     */
    public static void writeLocation(Context ctx, MapPlace place) {
        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null) {
            prefs.edit()
                    .putString(address, place.address)
                    .putFloat(lat, (float) place.latitude)
                    .putFloat(lng, (float) place.longitude)
                    .commit();
        }
    }

    /**
     * Always returns a new MapPlace; when nothing is stored the address is "" and both coordinates
     * are 0, so a missing location looks like one at 0, 0.
     */
    public static MapPlace readLocation(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        MapPlace place = new MapPlace();
        if (prefs != null) {
            place.address = prefs.getString(address, "");
            place.latitude = prefs.getFloat(lat, 0);
            place.longitude = prefs.getFloat(lng, 0);
        }
        return place;
    }

    /**
     * The counter is raised before writing, so the first push goes to manual_push1; with a null
     * context neither the counter nor the file changes.
     */
    public static void setManualPush(Context ctx, String pushJson) {
        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null) {
            manualPushNumber++;
            prefs.edit().putString(manualPush+manualPushNumber, pushJson).commit();
        }
    }

    /**
     * Pops the newest entry: after two setManualPush calls it returns manual_push2, removes that
     * key and drops the counter to 1, then returns manual_push1 on the next call. Returns null
     * when the counter is 0 or the context is null, and "" if the numbered key is missing from the
     * file.
     */
    public static String getManualPush(Context ctx) {
        String pushJson = null;
        SharedPreferences prefs = getPrefs(ctx);
        if (manualPushNumber > 0 && prefs != null) {
            pushJson = prefs.getString(manualPush + manualPushNumber, "");
            Prefs.clearPreferences(ctx, manualPush + manualPushNumber);
            manualPushNumber--;
        }
        return pushJson;
    }
}
