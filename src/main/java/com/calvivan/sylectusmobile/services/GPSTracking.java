/*
 * A sticky service that asks the GPS provider for fixes and reports each one with
 * Tracking.sendUpdate. A normal start registers trackingListener with a minimum interval of the
 * update rate in minutes. A start with singleUpdate registers singleListener with no interval; it
 * unregisters after its first fix and stops the service unless Preferences says tracking is
 * running. After the server accepts a report, the positions stored in the Database are sent too.
 * onDestroy removes both listeners.
 */
package com.calvivan.sylectusmobile.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.calvivan.sylectusmobile.data.Database;
import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.network.AsyncHttpPost;
import com.calvivan.sylectusmobile.network.Tracking;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reports the phone's GPS position to the server every Preferences.getUpdateRate minutes until it
 * is stopped. Started with the extra "singleUpdate", it reports one fix and then stops unless
 * tracking is running. Positions that could not be sent are resent after the next one that is.
 */
public class GPSTracking extends Service {
    private LocationManager locationManager;

    /**
     * Two listener objects let a single fix be removed without ending periodic tracking, since
     * removeUpdates acts per listener.
     */
    private final LocationListener trackingListener = new PositionListener(false);
    private final LocationListener singleListener = new PositionListener(true);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // A null intent, as a sticky restart can deliver, resumes periodic tracking.
            if (intent != null && intent.getBooleanExtra("singleUpdate", false)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, singleListener, Looper.getMainLooper());
            } else {
                // Minutes to milliseconds: a rate of "5" gives 5 * 60 * 1000 = 300000. The first
                // product is int and stays exact up to 35791394 minutes; the L makes the last one
                // long. A non-number throws NumberFormatException, which is not caught here.
                long rate = Integer.parseInt(Preferences.getUpdateRate(this)) * 60 * 1000L;
                // Distance 0 means only time limits updates; callbacks run on the main looper.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, rate, 0, trackingListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            stopSelf();
        }
        // START_STICKY asks for a restart after the system kills the service; the restart can
        // bring a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(trackingListener);
            locationManager.removeUpdates(singleListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Sends the fix; once one reaches the server, the positions kept in the database follow. */
    private void report(Location location) {
        HashMap<String, String> params = new HashMap<>();
        params.put("lat", String.valueOf(location.getLatitude()));
        params.put("lng", String.valueOf(location.getLongitude()));
        params.put("speed", String.valueOf(location.getSpeed()));
        // Locale.US keeps the digits ASCII on any phone locale; the time zone is the phone's.
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(location.getTime())));

        String response = Tracking.sendUpdate(this, params, false);
        // The stored positions are sent only after this report got through.
        if (!AsyncHttpPost.failed(response)) {
            Database db = new Database(this);
            db.sendStoredPositions(this);
            db.close();
        }
    }

    private class PositionListener implements LocationListener {
        private final boolean single;

        PositionListener(boolean single) {
            this.single = single;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (single) {
                // Removed first, so a single-update request reports exactly one fix.
                locationManager.removeUpdates(this);
            }
            report(location);
            // If tracking is running, the service stays for it; otherwise stopSelf ends it and
            // onDestroy removes the listeners.
            if (single && !Preferences.getServiceRunning(GPSTracking.this)) {
                stopSelf();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
