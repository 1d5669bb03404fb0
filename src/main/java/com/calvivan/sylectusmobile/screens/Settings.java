package com.calvivan.sylectusmobile.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.calvivan.sylectusmobile.R;
import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.utils.Toaster;

/**
 * Settings screen. It shows the stored corp ID, device name, last update and app version, and
 * offers an app reset and a hidden debug-mode switch.
 */
public class Settings extends PreferenceFragmentCompat {

    // called when user enters the Settings activity
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // get the activity
        final Activity prefActivity = getActivity();

        // change title of the activity
        prefActivity.setTitle("Settings");

        // attach preference XML file
        addPreferencesFromResource(R.xml.preferences);

        // get corpID
        Integer corpID = Preferences.getCorpID(getActivity());

        // set summary of the corpID
        findPreference("PrefCorpID").setSummary(corpID.toString());

        // get device name
        String deviceName = Preferences.getDeviceName(getActivity());

        // set summary of the deviceName
        findPreference("PrefDeviceName").setSummary(deviceName);

        // get last update
        String lastUpdate = Preferences.getLastUpdate(getActivity());

        // set the last update summary if there has been an update
        if (lastUpdate.length() > 6) {
            // Only a value longer than six characters replaces the summary. Shorter values leave
            // the summary defined in the preferences XML.
            findPreference("PrefLastUpdate").setSummary(lastUpdate);
        }

        // This value is shown if the package lookup below fails.
        String appVersion = "1.0";

        // get app version
        try {
            // read the version name of the package
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

            // does the app name end with .dev?
            if (getActivity().getPackageName().endsWith(".dev")) {
                // A package name ending in ".dev" gets " DEV" appended to the version name.
                appVersion = appVersion + " DEV";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // set summary of the appVersion
        findPreference("PrefAppVersion").setSummary(appVersion);

        // add reset app button click event
        findPreference("PrefResetApp").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // create new alert dialog
                AlertDialog.Builder resetAlert = new AlertDialog.Builder(getActivity());

                // set title
                resetAlert.setTitle("Reset Application");

                // set settings for the alert dialog
                resetAlert.setMessage("Are you sure you want to reset Calvivan Mobile?")
                        .setCancelable(false)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            // After the stored preferences are reset, the launch activity is
                            // started with FLAG_ACTIVITY_CLEAR_TOP. If that activity is already in
                            // the task, the activities above it are cleared.
                            public void onClick(DialogInterface dialog, int id) {
                                // reset application
                                Preferences.resetApplication(getActivity());

                                // show reset message
                                Toaster.makeToast(prefActivity,"Calvivan Mobile Application Was Reset.");

                                // close dialog
                                dialog.dismiss();

                                // get package manager instance
                                PackageManager pm = getActivity().getPackageManager();

                                // create restart intent
                                Intent restartIntent = pm.getLaunchIntentForPackage(getActivity().getPackageName());

                                // add flag
                                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                // start intent
                                startActivity(restartIntent);
                            }
                        });

                // create alert dialog
                AlertDialog resetApp = resetAlert.create();

                // display alert
                resetApp.show();

                // Returning true marks the click as handled.
                return true;
            }
        });

        // add last update click event
        findPreference("PrefLastUpdate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Tap counter for the hidden debug switch. It belongs to this listener, so it starts
            // at 0 whenever the preferences are built.
            int hiddenCount = 0;

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // check if hidden counter is greater than 4
                if (hiddenCount > 4) {
                    // Taps one to five raise the counter from 0 to 5, and the sixth tap flips
                    // debug mode and resets it. So every sixth tap toggles debug mode.
                    hiddenCount = 0;

                    if (Preferences.getDebugMode(getActivity())) {
                        Toaster.makeToast(prefActivity,"De-Activated Debug Mode!");
                        Preferences.setDebugMode(getActivity(), false);
                    } else {
                        Toaster.makeToast(prefActivity,"Activated Debug Mode!");

                        Preferences.setDebugMode(getActivity(), true);
                    }
                }
                else {
                    hiddenCount++;
                }

                // return true
                return true;
            }
        });
    }
}
