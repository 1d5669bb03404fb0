/*
 * Posts to one URL on an AsyncTask background thread and returns the reply body as a string, with
 * "<BR />" between lines. The body is either a prebuilt RequestBody or a key/value map sent as a
 * form. Any failure becomes a small XML error reply containing UNREACHABLE, which failed()
 * detects. After the task, onPostExecute saves a map-based position request to the local database
 * when its reply shows failure. Callers in this package start it with execute and block on get().
 */
package com.calvivan.sylectusmobile.network;

import android.content.Context;
import android.os.AsyncTask;

import com.calvivan.sylectusmobile.data.Database;
import com.calvivan.sylectusmobile.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AsyncHttpPost extends AsyncTask<String, String, String> {
    private final static String TAG = "ASYNCHTTPPOST";
    /** How every failure reply begins; callers test replies for it. */
    public final static String UNREACHABLE = "Unable to reach FleetLink.";

    Context mContext=null;
    /**
     * Exactly one of mData and mMBData is set, by the constructor used; doInBackground sends
     * mMBData whenever it is non-null.
     */
    private HashMap<String, String> mData = null;
    private RequestBody mMBData = null;

    public AsyncHttpPost(Context context, HashMap<String, String> httpPostData){
        mContext = context;
        mData = httpPostData;
    }

    public AsyncHttpPost(Context context, RequestBody httpPostMBData) {
        mContext = context;
        mMBData = httpPostMBData;
    }

    protected String doInBackground(String... strUrl) {
        String returnData = "";

        // A new client for each task: connecting may take up to 40 s and reading up to 60 s before
        // the exception becomes the error reply.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(40, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        if (mMBData != null) {
            try {
                Request request = new Request.Builder()
                        .url(strUrl[0])
                        .post(mMBData)
                        .build();

                Response response = client.newCall(request).execute();
                // A non-2xx status is turned into an exception so it takes the same error path.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                String resp = inputStreamToString(response.body().byteStream());
                // Drops the final "<BR />" (6 characters) that inputStreamToString appends after
                // the last line, so "ok<BR />" becomes "ok". An empty body gives an end index of
                // -6, substring throws, and the error reply is returned.
                resp = resp.substring(0, resp.length() - 6);
                returnData = resp;
            } catch (Exception e) {
                e.printStackTrace();

                if(mData != null && mData.get("action").equals("message"))
                    returnData = "<sylectusmobile><error>" + UNREACHABLE + " " + e.getMessage() + "</error></sylectusmobile>";
                else
                    returnData = "<sylectusmobile><error>" + UNREACHABLE + " " + e.getMessage() + "</error></sylectusmobile>";
            }
        } else {
            try {
                FormBody.Builder builder = new FormBody.Builder();
                // HashMap order is unspecified, so the form fields go out in no fixed order.
                for(String key : mData.keySet()) {
                    builder.add(key, mData.get(key));
                }

                Request request = new Request.Builder()
                        .url(strUrl[0])
                        .post(builder.build())
                        .build();

                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                String resp = inputStreamToString(response.body().byteStream());
                resp = resp.substring(0, resp.length() - 6);
                returnData = resp;
            } catch (Exception e) {
                e.printStackTrace();

                if(mData != null && mData.get("action").equals("message"))
                    returnData = "<sylectusmobile><error>" + UNREACHABLE + " " + e.getMessage() + "</error></sylectusmobile>";
                else
                    returnData = "<sylectusmobile><error>" + UNREACHABLE + " " + e.getMessage() + "</error></sylectusmobile>";
            }
        }

        return returnData;
    }

    protected void onPostExecute(String response) {
        // A position that did not reach the server (an empty or failure reply) is stored locally
        // with its lat, lng, speed and timestamp.
        if(!failed(response)) {
            Log.i(TAG, "Response Received from FleetLink");
        }
        else {
            Log.i(TAG, "Network Error, Please Retry");

            // Only map-based requests carry fields to store; a failed RequestBody request is only
            // logged.
            if(mData != null && mData.get("action").equals("position")) {
                Database db = new Database(mContext);
                db.storePosition(mData.get("lat"), mData.get("lng"), mData.get("speed"), mData.get("timestamp"));
                db.close();
            }
        }
    }

    /** True for a reply that shows the request did not reach the server: empty or a failure. */
    public static boolean failed(String response) {
        return response.length() == 0 || response.contains(UNREACHABLE);
    }

    /**
     * Reads with the platform default charset and appends "<BR />" after every line, the last
     * included, since readLine drops the line terminators. On a read error it returns the lines
     * read so far.
     */
    protected static String inputStreamToString(InputStream is) {
        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        try
        {
            while ((line = rd.readLine()) != null)
            {
                total.append(line).append("<BR />");
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }

        // Return full string
        return total.toString();
    }
}
