package com.calvivan.sylectusmobile.screens;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calvivan.sylectusmobile.R;
import com.calvivan.sylectusmobile.Setup;
import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.services.GPSTracking;
import com.calvivan.sylectusmobile.utils.Toaster;

/**
 * Screen with a toggle that starts and stops the GPSTracking service. Before starting, it checks
 * setup, connectivity, the location permission and the location providers.
 */
public class Tracking extends Fragment {
    // view object
    private View myFragmentView;
    boolean ServiceIsRunning;
    ToggleButton trackingButton;

    // error message for toast
    String LocationServicesMessage = "";

    // preventing the default onChange on the toggle button
    boolean PreventDefault = false;

    // create Fragment view (menu view)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.screen_tracking, container, false);

        // get toggle button instance
        trackingButton = myFragmentView.findViewById(R.id.tracking_button);

        // see if the tracking service is running
        ServiceIsRunning = isMyServiceRunning();

        // if the service is running then update the button state
        if (ServiceIsRunning) {
            // This is set before the listener is attached, so showing an already running service
            // does not start it again.
            trackingButton.setChecked(true);
        }

        // create on toggle change event
        trackingButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // updateToggleButton sets PreventDefault so that a state change made from code
                // does not start or stop tracking. It is cleared after every callback so the next
                // user tap is handled.
                if (!PreventDefault) {
                    if(isChecked) {
                        clickStartTracking(false);
                    } else {
                        showAlertStopTracking();
                    }
                }

                PreventDefault = false;
            }
        });

        return myFragmentView;
    }

    // see if tracking service should be started
    public void clickStartTracking(boolean checkButton) {
        if (checkButton) {
            // button is checked
            trackingButton.setChecked(true);
        }

        // The checks run in this order and stop at the first failure. A failed setup or network
        // check unchecks the toggle. A missing permission only triggers a request, and
        // onRequestPermissionsResult continues from there.
        if (isAppSetup()) {
            // check if the phone has internet connectivity
            if (isNetworkConnected()) {
                // check if app has permissions
                if (checkAppPermissions()) {
                    // check if location services are enabled
                    if (checkLocationServices()) {
                        // start tracking
                        startTracking();
                    } else {
                        // Display Dialog Alert
                        showAlertNoGPS();
                    }
                }
            } else {
                Toaster.makeToast(getActivity(), "Calvivan Mobile cannot connect to the internet!");

                // button is unchecked
                updateToggleButton(false);
            }
        } else {
            Toaster.makeToast(getActivity(), "Calvivan Mobile is not setup yet!");

            // button is unchecked
            updateToggleButton(false);
        }
    }

    private boolean checkAppPermissions() {
        boolean hasAllPermissions = true;

        // check: fine location
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // This returns false after requesting the permission. Tracking then starts from
            // onRequestPermissionsResult if the permission is granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            hasAllPermissions = false;
        }

        return hasAllPermissions;
    }

    // handle permission request results
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // start tracking if the permission was granted
        Log.d("TAG","dialog onRequestPermissionsResult");
        if (requestCode == 0) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On grant, tracking starts directly, without the location provider check that
                // clickStartTracking runs.
                startTracking();
            } else {
                // A denial, or a dismissed prompt that leaves the results empty, unchecks the
                // toggle.
                Toaster.makeToast(getActivity(), "Calvivan Mobile could not start tracking! Permission Denied.");
                updateToggleButton(false);
            }
        }
    }

    // update the state of the toggle button
    private void updateToggleButton(boolean checked) {
        // set flag to prevent default onTick
        PreventDefault = true;

        // get updated toggle button instance
        trackingButton = myFragmentView.findViewById(R.id.tracking_button);

        // set the checked status
        trackingButton.setChecked(checked);
    }

    // is location service running?
    private boolean isMyServiceRunning() {
        // get activity manager
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service, with no limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The service is matched by its class name as a string, so this must change if
            // GPSTracking is renamed or moved.
            if ("com.calvivan.sylectusmobile.services.GPSTracking".equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    // is location service enabled?
    private boolean checkLocationServices() {
        String provider = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        // LOCATION_PROVIDERS_ALLOWED is a comma-separated list of providers, and both "gps" and
        // "network" must be present. GPS is checked first, so its message wins when both are
        // missing. The message is stored for showAlertNoGPS.
        if (!provider.contains("gps")) {
            LocationServicesMessage = "Your device's GPS appears to be disabled, do you want to enable it?";
            return false;
        } else if (!provider.contains("network")) {
            LocationServicesMessage = "Your device's Wi-Fi Location service appears to be disabled, do you want to enable it?";
            return false;
        } else {
            return true;
        }
    }

    // is the app setup?
    private boolean isAppSetup() {
        // get stored web url
        String WebURL = Preferences.getWebURL(getActivity());

        // get stored corp id
        Integer corpID = Preferences.getCorpID(getActivity());

        // get stored device code
        Integer deviceCode = Preferences.getDeviceID(getActivity());

        // is the app setup?
        Boolean isSetup = Preferences.isSetup(getActivity());

        // is the app still using the demo vlv?
        Boolean isVLV = Preferences.isVLVLoad(getActivity());

        // If the app is not set up, the user is sent to Setup and the host activity is finished. A
        // set-up app still fails on an empty web URL. It also fails on a corp ID below 477 or a
        // device code of 0, unless the VLV load is in use.
        if (!isSetup) {
            // redirect the screen to Setup
            Toaster.makeToast(getActivity(),"!AppSetup");
            Intent setup = new Intent(getActivity(), Setup.class);
            startActivity(setup);

            // close the current activity
            getActivity().finish();
            return false;
        } else if (WebURL.equals("")) {
            Toaster.makeToast(getActivity(),"WebURL Empty");
            return false;
        }  else if (corpID < 477 && !isVLV) {
            Toaster.makeToast(getActivity(),"MABCode < 477");
            return false;
        } else if (deviceCode == 0 && !isVLV) {
            Toaster.makeToast(getActivity(),"DeviceCode = 0");
            return false;
        } else {
            return true;
        }
    }

    private void showAlertNoGPS() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(LocationServicesMessage)
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            // The toggle is unchecked before system settings open, so the user
                            // must tap again after enabling location.
                            public void onClick(final DialogInterface dialog, final int id) {
                                // reset toggle button
                                updateToggleButton(false);

                                // open settings screen
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setNeutralButton("Continue Anyway",
                        new DialogInterface.OnClickListener() {
                            // Tracking starts with the missing provider still off, and the toggle
                            // stays checked.
                            public void onClick(final DialogInterface dialog, final int id) {
                                // continue to tracking
                                startTracking();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // reset toggle button
                                updateToggleButton(false);

                                // cancel dialog
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    // bring up dialog to make sure user wants to disable location tracking
    private void showAlertStopTracking() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to stop location tracking?")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // stop tracking
                                stopTracking();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            // The user already unchecked the toggle to reach this dialog. Cancel
                            // checks it again without triggering the listener.
                            public void onClick(final DialogInterface dialog, final int id) {
                                // reset toggle button
                                updateToggleButton(true);

                                // cancel dialog
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    // is the connection connected to the internet?
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // This only shows that an active network exists, not that the server can be reached.
        return cm.getActiveNetworkInfo() != null;
    }

    // start location tracking
    private void startTracking() {
        Toaster.makeToast(getActivity(),"Started Tracking Location");
        // The running flag is stored in Preferences when the service starts, and cleared in
        // stopTracking.
        getActivity().startService(new Intent(getActivity().getBaseContext(), GPSTracking.class));

        // service is running
        Preferences.setServiceRunning(getActivity().getBaseContext(),true);
    }

    // stop location tracking
    private void stopTracking() {
        Toaster.makeToast(getActivity(),"Stopped Tracking Location");
        getActivity().stopService(new Intent(getActivity().getBaseContext(), GPSTracking.class));

        // service isn't running
        Preferences.setServiceRunning(getActivity().getBaseContext(),false);
    }
}
