/*
 * Posts a setup request map to a fixed server address, not the stored web host, and returns the
 * raw reply, or "" if the task throws. It adds only the version code (0 if the lookup fails) and,
 * when on, the debug flag. Unlike Messages, it sends no device or corp fields and does not react
 * to an unauthorized reply.
 */
package com.calvivan.sylectusmobile.network;

import android.content.Context;
import android.content.pm.PackageManager;

import com.calvivan.sylectusmobile.data.Preferences;

import java.util.HashMap;

public class SetupRequest {
    public static String sendRequest(Context context, HashMap<String, String> messageData){
        String returnString = "";

        Boolean debugMode = Preferences.getDebugMode(context);

        if(debugMode)
            messageData.put("debug", "true");

        Integer version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        messageData.put("version", version.toString());

        try {
            AsyncHttpPost messageTask = new AsyncHttpPost(context, messageData);
            messageTask.execute("https://www.fleetlink.example/GPS/mobileapi.aspx");
            // Blocks the calling thread until the post finishes.
            String response = messageTask.get();
            returnString = response;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return returnString;
    }
}
