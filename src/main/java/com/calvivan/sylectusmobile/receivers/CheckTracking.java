/*
 * Restarts the GPS tracking service when a broadcast arrives, but only if Preferences still marks
 * the service as running, and tells the driver with a long toast.
 */
package com.calvivan.sylectusmobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.services.GPSTracking;
import com.calvivan.sylectusmobile.utils.Log;

public class CheckTracking extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent arg1) {
        Log.v("CheckTracking", "Broadcast received after device boot.");
        // The intent's action is not checked, so any broadcast this receiver gets leads to the
        // same test.
        if (Preferences.getServiceRunning(context)) {
            Toast.makeText(context, "Calvivan Mobile - Tracking Resumed.", Toast.LENGTH_LONG).show();
            context.startService(new Intent(context, GPSTracking.class));
        }
    }
}
