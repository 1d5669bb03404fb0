/*
 * Sends one position report to the server and returns its reply. Account, device and flag settings
 * are read from Preferences and written, with the app's version code, into the caller's map. That
 * map is posted to the mobileapi page on the stored host, and the send time is saved as the last
 * update. An empty string comes back if the post fails.
 */
package com.calvivan.sylectusmobile.network;

import android.content.Context;
import android.content.pm.PackageManager;

import com.calvivan.sylectusmobile.data.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Tracking {

    public Tracking() {
    }

    /**
     * The caller's map is changed in place, so fixed keys such as action and phoneid replace any
     * values already under those names. resend is unboxed and must not be null.
     */
    public static String sendUpdate(Context context, HashMap<String, String> params, Boolean resend) {

        ///////////////////////////////////////////////////////////////
        // Gathering variables from preferences
        ///////////////////////////////////////////////////////////////
        Integer corpID = Preferences.getCorpID(context);
        Integer deviceID = Preferences.getDeviceID(context);
        String webURL = Preferences.getWebURL(context);
        Boolean debugMode = Preferences.getDebugMode(context);
        Boolean partnerLoad = Preferences.isPartnerLoad(context);
        Boolean vlvLoad = Preferences.isVLVLoad(context);

        ///////////////////////////////////////////////////////////////
        // Adding main parameters and extra parameters
        ///////////////////////////////////////////////////////////////
        params.put("action", "position");
        // corpID and deviceID are dereferenced outside any try, so a null from Preferences would
        // throw to the caller.
        params.put("phoneid", deviceID.toString());
        params.put("mabcode", corpID.toString());
        params.put("usercode", "52");

        // Each flag is added only when true. A false flag leaves its key out rather than sending
        // "false".
        if (partnerLoad) {
            params.put("smpl", "true");
        }
        if (vlvLoad) {
            params.put("vlv", "true");
        }
        if(debugMode) {
            params.put("debug", "true");
        }
        if(resend) {
            params.put("resend", "true");
        }

        ///////////////////////////////////////////////////////////////
        // Add mobile version
        ///////////////////////////////////////////////////////////////
        Integer version = 0;
        // If the package lookup fails, version stays 0 and "0" is sent.
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("version", version.toString());

        ///////////////////////////////////////////////////////////////
        // Execute AsyncHttpPost to Calvivan
        ///////////////////////////////////////////////////////////////
        try {
            AsyncHttpPost positionTask = new AsyncHttpPost(context, params);
            positionTask.execute("https://"+webURL+"/GPS/mobileapi.aspx");
            // The time is saved once the post has started and before its reply is read, so it is
            // kept even if the reply fails. The pattern gives year/month/day, two spaces, then
            // 12-hour time with an AM/PM marker.
            Preferences.setLastUpdate(context,
                    (new SimpleDateFormat("yyyy/MM/dd  h:mm a", Locale.getDefault()))
                            .format(new Date())
            );
            return positionTask.get();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
