package com.calvivan.sylectusmobile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvivan.sylectusmobile.R;

/**
 * Class for the preferences of the app
 */
public class Preferences {
    /**the preferences file name for the app*/
    public static final String PREFS_NAME = "calvivan_prefs";

    /**
     * Routine to find out if the app has been run before
     * @param context the app context
     * @return true for first time running else false
     */
    public static Boolean isFirstTime(Context context) {
        // Every method here except getUpdateRate uses this same file.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as true, so a fresh install or cleared data counts as a first run.
        Boolean result = settings.getBoolean("firstTime", true);
        if(result){
            // The flag is cleared during the read itself, so only the first call ever returns
            // true, and a second check in the same run gets false.
            settings.edit().putBoolean("firstTime", false).apply();
            return true;
        }
        return false;
    }

    /**
     * Routine to find out if the app been set up for Partner Loads
     * @param context the app context
     * @return true if app has Partner Load functionality
     */
    public static Boolean isPartnerLoad(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored under the key "smpl", and setPartnerLoad must write the same key.
        return settings.getBoolean("smpl", false);
    }

    /**
     * Routine to find out if the app is set up so user can look at Loads that are available
     * @param context the app context
     * @return true if app is enabled for VLV loads
     */
    public static Boolean isVLVLoad(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("vlv", false);
    }

    /**
     * Routine to find out if the app is set up so user can bid on Loads for driver
     * @param context the app context
     * @return true if app is enabled for driver bids
     */
    public static Boolean isDriverBiddingEnabled(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("DriverBidding", false);
    }

    /**
     * Routine to find out if the app has been setup
     * @param context the app context
     * @return true if the App has been set up otherwise false
     */
    public static Boolean isSetup(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("setup", false);
    }

    /**
     * Routine to find out if the app has setup a Firebase Messenger for this device
     * @param context the app context
     * @return true if messenger set up else false
     */
    public static Boolean isFCMSetup(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("setupFCM", false);
    }

    /**
     * Routine to get if the app is running in debug mode
     * @param context the app context
     * @return true if debug mode is on
     */
    public static Boolean getDebugMode(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("debugMode", false);
    }

    /**
     * Routine to get the url saved for the web services
     * @param context the app context
     * @return the URL as a string
     */
    public static String getWebURL(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // This default matches the value resetApplication writes, so a reset and a fresh install
        // read the same host. The value has no scheme.
        return settings.getString("webURL", "www.calvivan.com");
    }

    /**
     * Routine to get the id of the current Corp. Calvivan corp ID
     * @param context the app context
     * @return the corp ID
     */
    public static Integer getCorpID(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 means no corp has been stored, and resetApplication writes 0 back.
        return settings.getInt("corpCode", 0);
    }

    /**
     * Routine to get the device ID for this hardware when it was set up
     * @param context the app context
     * @return the device id
     */
    public static Integer getDeviceID(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt("deviceCode", 0);
    }

    /**
     * Routine to get the name of the device
     * @param context the app context
     * @return the name of the device
     */
    public static String getDeviceName(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("deviceName", "");
    }

    /**
     * Routine to get the formatted last update time/date
     * @param context the app context
     * @return the last update in the form of a formatted string
     */
    public static String getLastUpdate(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The key comes from a string resource shared with setLastUpdate. "Never" is both the
        // default and the value written on reset.
        return settings.getString(context.getString(R.string.pref_key_lastupdate), "Never");
    }

    /**
     * Routine to get the update rate currently being used
     * @param context the app context
     * @return the update rate as a string
     */
    public static String getUpdateRate(Context context){
        // Read from the default shared preferences, not PREFS_NAME, so resetApplication leaves the
        // update rate unchanged.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The rate is kept as a string, with "15" returned when it is unset.
        return settings.getString(context.getString(R.string.pref_key_updaterate), "15");
    }

    /**
     * Routine to get if the update service is currently running
     * @param context the app context
     * @return true if the service is running otherwise false
     */
    public static Boolean getServiceRunning(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("serviceRunning", false);
    }

    /**
     * Routine to store if the app has been set up
     * @param context the app context
     * @param value true is setup details have been received otherwise false
     */
    public static void setSetup(Context context, Boolean value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("setup", value);
        // commit writes synchronously, unlike the apply calls in the other setters, so the setup
        // flag is stored before this returns.
        editor.commit();
    }

    /**
     * Routine to store if the app has set up FCM messaging
     * @param context the app context
     * @param value set to true if setup
     */
    public static void setFCMSetup(Context context, Boolean value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("setupFCM", value);
        // apply saves in the background, and a read in this process sees the new value at once.
        editor.apply();
    }

    /**
     * Routine to store if the app has been enabled for VLV load
     * @param context the app context
     * @param value set to true if VLV is enabled for the corp
     */
    public static void setVLVLoad(Context context, Boolean value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("vlv", value);
        editor.apply();
    }

    /**
     * Routine to store if the app has been enabled for DriverBidding
     * @param context the app context
     * @param value set to true if driver functions are enabled for the corp
     */
    public static void setDriverBidding(Context context, Boolean value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("DriverBidding", value);
        editor.apply();
    }

    /**
     * Routine to store if the app has been enabled for Partner Loads
     * @param context the app context
     * @param value set to true if the app is enabled for the corp
     */
    public static void setPartnerLoad(Context context, Boolean value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("smpl", value);
        editor.apply();
    }

    /**
     * Routine to store if the app is running in debug mode
     * @param context the app context
     * @param value set to true if debug mode is on
     */
    public static void setDebugMode(Context context, Boolean value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("debugMode", value);
        editor.apply();
    }

    /**
     * Routine to store the device id for this device
     * @param context the app context
     * @param value the id of the device code
     */
    public static void setDeviceCode(Context context, Integer value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("deviceCode", value);
        editor.apply();
    }

    /**
     * Routine to store the name for this device
     * @param context the app context
     * @param value the name for this device
     */
    public static void setDeviceName(Context context, String value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("deviceName", value);
        editor.apply();
    }

    /**
     * Routine to store the CORP ID for the setup
     * @param context the app context
     * @param value the id of the corp
     */
    public static void setCorpID(Context context, Integer value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("corpCode", value);
        editor.apply();
    }

    /**
     * Routine to store the web service url for this device
     * @param context the app context
     * @param value the URL for the web service for this device
     */
    public static void setWebURL(Context context, String value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("webURL", value);
        editor.apply();
    }

    /**
     * Routine to store the last time an update was sent to the server
     * @param context the app context
     * @param value the time as a formatted string
     */
    public static void setLastUpdate(Context context, String value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(context.getString(R.string.pref_key_lastupdate), value);
        editor.apply();
    }

    /**
     * Routine to store if the location update service is currently running
     * @param context the app context
     * @param value set to true if the update service is running
     */
    public static void setServiceRunning(Context context, boolean value){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("serviceRunning", value);
        editor.apply();
    }

    /**
     * Routine to clear the preferences and reset the App
     * @param context the app context
     */
    public static void resetApplication(Context context){
        // Writes each value back to its getter default. debugMode and firstTime are left as they
        // are, as is the update rate in the default preferences.
        setCorpID(context, 0);
        setServiceRunning(context, false);
        setWebURL(context, "www.calvivan.com");
        setDeviceCode(context, 0);
        setDeviceName(context, "");
        setLastUpdate(context, "Never");
        setFCMSetup(context, false);
        // Each setter opens its own editor, so the reset is a series of separate writes rather
        // than one atomic change.
        setSetup(context, false);
        setPartnerLoad(context, false);
        setVLVLoad(context, false);
        setDriverBidding(context, false);

    }
}
