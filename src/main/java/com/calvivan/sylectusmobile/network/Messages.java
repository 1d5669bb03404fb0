/*
 * Sends a message action to the server and returns its raw reply string, built either from a
 * key/value map or from a multipart builder. Both methods add the action, the stored device and
 * corp IDs, a fixed user code and the app's version code, plus the smpl, vlv and debug flags when
 * set. They post to the stored web host through AsyncHttpPost and block on get(). An unauthorized
 * reply clears the setup flag and ends the process.
 */
package com.calvivan.sylectusmobile.network;

import android.content.Context;
import android.content.pm.PackageManager;

import com.calvivan.sylectusmobile.data.Preferences;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class Messages {
    /**
     * Writes into the caller's map, replacing any action, phoneid, mabcode, usercode or version
     * already there. Returns "" if the task throws; otherwise returns the reply, which may be
     * AsyncHttpPost's error XML.
     */
    public static String sendMessage(Context context, HashMap<String, String> messageData){
        String returnString = "";

        Integer corp = Preferences.getCorpID(context);
        Integer deviceID = Preferences.getDeviceID(context);
        String webURL = Preferences.getWebURL(context);
        Boolean debugMode = Preferences.getDebugMode(context);
        Boolean smpl = Preferences.isPartnerLoad(context);
        Boolean vlv = Preferences.isVLVLoad(context);

        messageData.put("action", "message");
        messageData.put("phoneid", deviceID.toString());
        messageData.put("mabcode", corp.toString());
        messageData.put("usercode", "52");

        // Each of the three flags is sent only when true; when it is off the key is left out
        // rather than sent as false.
        if(smpl)
            messageData.put("smpl", "true");
        
        if(vlv)
            messageData.put("vlv", "true");

        if(debugMode)
            messageData.put("debug", "true");
        
        // Version 0 is sent if the package lookup fails.
        Integer version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        messageData.put("version", version.toString());

        try {
            AsyncHttpPost messageTask = new AsyncHttpPost(context, messageData);
            messageTask.execute("https://" + webURL + "/GPS/mobileapi.aspx");
            // Blocks the calling thread until the post finishes; RequestFragment calls this from
            // its own worker thread.
            String response = messageTask.get();
            returnString = response;

            if(response.contains(">UNAUTHORIZED<"))
            {
                Preferences.setSetup(context, false);
                // The setup flag is cleared before the process ends, and the method does not
                // return for this reply.
                System.exit(0);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return returnString;
    }

    /**
     * Unlike sendMessage, the fields are added as new parts after any the caller already put in
     * the builder, not as replacements.
     */
    public static String sendMessageWithImage(Context context, MultipartBody.Builder messageData){
        String returnString = "";

        Integer corp = Preferences.getCorpID(context);
        Integer deviceID = Preferences.getDeviceID(context);
        String webURL = Preferences.getWebURL(context);
        Boolean debugMode = Preferences.getDebugMode(context);
        Boolean smpl = Preferences.isPartnerLoad(context);
        Boolean vlv = Preferences.isVLVLoad(context);

        messageData.addFormDataPart("action", "message");
        messageData.addFormDataPart("phoneid", deviceID.toString());
        messageData.addFormDataPart("mabcode", corp.toString());
        messageData.addFormDataPart("usercode", "52");

        if(smpl)
            messageData.addFormDataPart("smpl", "true");

        if(vlv)
            messageData.addFormDataPart("vlv", "true");

        if(debugMode)
            messageData.addFormDataPart("debug", "true");

        Integer version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        messageData.addFormDataPart("version", version.toString());

        try {
            RequestBody requestPostData = messageData.build();
            AsyncHttpPost messageTask = new AsyncHttpPost(context, requestPostData);
            messageTask.execute("https://" + webURL + "/GPS/mobileapi.aspx");
            String response = messageTask.get();
            returnString = response;

            if(response.contains(">UNAUTHORIZED<"))
            {
                Preferences.setSetup(context, false);
                System.exit(0);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return returnString;
    }
}
