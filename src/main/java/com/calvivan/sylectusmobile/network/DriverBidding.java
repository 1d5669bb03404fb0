/*
 * Calls the server's bidding actions: checks whether bidding is on, and submits, declines or
 * accepts a bid for a bid session. Each call builds a multipart form with the action, the stored
 * device and corp IDs, a fixed user code and the debug flag. It posts the form through
 * AsyncHttpPost and blocks on get() for the reply. Replies are matched by substring: a not-enabled
 * reply clears the stored bidding flag, and an unauthorized reply clears the setup flag and ends
 * the process.
 */
package com.calvivan.sylectusmobile.network;

import android.content.Context;

import com.calvivan.sylectusmobile.data.Preferences;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class DriverBidding {
    /**
     * Stores the server's answer as the bidding flag. On an exception or a reply that did not reach
     * the server it returns false and leaves the stored flag as it was.
     */
    public static boolean isEnabled(Context context){
        boolean bidding = false;

        Integer corp = Preferences.getCorpID(context);
        Integer deviceID = Preferences.getDeviceID(context);
        String webURL = Preferences.getWebURL(context);
        // Sent as the text true or false every time, unlike Messages, which adds debug only when
        // it is on.
        String debugMode = Preferences.getDebugMode(context) ? "true" : "false";

        RequestBody messageMB = null;
        try{
            messageMB = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action", "isDriverBiddingEnabled")
                    .addFormDataPart("phoneid", deviceID.toString())
                    .addFormDataPart("mabcode", corp.toString())
                    .addFormDataPart("usercode", "52")
                    .addFormDataPart("debug", debugMode)
                    .build();

            AsyncHttpPost messageTask = new AsyncHttpPost(context, messageMB);
            messageTask.execute("https://" + webURL + "/GPS/mobileapi.aspx");
            // get() blocks the calling thread until doInBackground returns.
            String response = messageTask.get();

            // "Driver Bidding Not Enabled" does not contain "Driver Bidding Enabled", so that
            // reply reaches the next branch and stores false, while a failure reply changes
            // nothing.
            if (response.contains("Driver Bidding Enabled")){
                bidding = true;
                Preferences.setDriverBidding(context, true);
            }
            else if (!AsyncHttpPost.failed(response))
                Preferences.setDriverBidding(context, false);
        }
        catch(Exception e) {
            e.printStackTrace();
            bidding = false;
        }

        return bidding;
    }

    /**
     * Returns true only when the reply contains the success text. An exception inside the try
     * yields false.
     */
    public boolean submitBid(Context context, String bidSessionID, String bidAmount){
        boolean success = false;

        try {
            String webURL = Preferences.getWebURL(context);
            Integer corp = Preferences.getCorpID(context);
            Integer deviceID = Preferences.getDeviceID(context);
            String debugMode = Preferences.getDebugMode(context) ? "true" : "false";

            RequestBody messageMB = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action", "submitBid")
                    .addFormDataPart("phoneid", deviceID.toString())
                    .addFormDataPart("mabcode", corp.toString())
                    .addFormDataPart("usercode", "52")
                    .addFormDataPart("bidSessionID", bidSessionID)
                    .addFormDataPart("bidAmount", bidAmount)
                    .addFormDataPart("debug", debugMode)
                    .build();

            AsyncHttpPost messageTask = new AsyncHttpPost(context, messageMB);
            messageTask.execute("https://" + webURL + "/GPS/mobileapi.aspx");
            String response = messageTask.get();

            // Checked first. The setup flag is cleared, then System.exit(0) ends the process, so
            // the method never returns for this reply.
            if (response.contains(">UNAUTHORIZED<")) {
                Preferences.setSetup(context, false);
                System.exit(0);
            }
            else if (response.contains("Driver Bidding Not Enabled")){
                Preferences.setDriverBidding(context, false);
            }
            else if (response.contains("Successfully Submitted Bid")){
                success = true;
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return success;
    }
    
    /**
     * Same request and reply handling as submitBid but with no amount; success needs the
     * "Successfully Declined Bid" text.
     */
    public boolean declineBid(Context context, String bidSessionID){
        boolean success = false;

        try {
            String webURL = Preferences.getWebURL(context);
            Integer corp = Preferences.getCorpID(context);
            Integer deviceID = Preferences.getDeviceID(context);
            String debugMode = Preferences.getDebugMode(context) ? "true" : "false";

            RequestBody messageMB = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action", "declineBid")
                    .addFormDataPart("phoneid", deviceID.toString())
                    .addFormDataPart("mabcode", corp.toString())
                    .addFormDataPart("usercode", "52")
                    .addFormDataPart("bidSessionID", bidSessionID)
                    .addFormDataPart("debug", debugMode)
                    .build();

            AsyncHttpPost messageTask = new AsyncHttpPost(context, messageMB);
            messageTask.execute("https://" + webURL + "/GPS/mobileapi.aspx");
            String response = messageTask.get();

            if (response.contains(">UNAUTHORIZED<")) {
                Preferences.setSetup(context, false);
                System.exit(0);
            }
            else if(response.contains("Driver Bidding Not Enabled")){
                Preferences.setDriverBidding(context, false);
            }
            else if (response.contains("Successfully Declined Bid")){
                success = true;
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Sends the acceptBid action; success needs "Successfully Accepted Award" in the reply.
     */
    public boolean acceptOrder(Context context, String bidSessionID){
        boolean success = false;

        try {
            String webURL = Preferences.getWebURL(context);
            Integer corp = Preferences.getCorpID(context);
            Integer deviceID = Preferences.getDeviceID(context);
            String debugMode = Preferences.getDebugMode(context) ? "true" : "false";

            RequestBody messageMB = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action", "acceptBid")
                    .addFormDataPart("phoneid", deviceID.toString())
                    .addFormDataPart("mabcode", corp.toString())
                    .addFormDataPart("usercode", "52")
                    .addFormDataPart("bidSessionID", bidSessionID)
                    .addFormDataPart("debug", debugMode)
                    .build();

            AsyncHttpPost messageTask = new AsyncHttpPost(context, messageMB);
            messageTask.execute("https://" + webURL + "/GPS/mobileapi.aspx");
            String response = messageTask.get();

            if (response.contains(">UNAUTHORIZED<")) {
                Preferences.setSetup(context, false);
                System.exit(0);
            }
            else if(response.contains("Driver Bidding Not Enabled")){
                Preferences.setDriverBidding(context, false);
            }
            else if (response.contains("Successfully Accepted Award")){
                success = true;
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return success;
    }
}
