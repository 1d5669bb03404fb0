/*
 * Drives the launched app's Settings and About screens under Robolectric against the API stub,
 * with a set-up phone, a device name and a last-update time stored before each launch. Tests open
 * Settings through the app's menu and look its preferences up by key. They click those preferences
 * and check what Preferences then holds, along with the toasts, dialogs and restart intents that
 * follow. The main looper is idled wherever a dialog click leaves work queued.
 */
package com.calvivan.sylectusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.preference.Preference;

import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.screens.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void openApp() throws Exception {
        ApiStub.start();
        // Stores a set-up phone whose corp ID, 500, the first test reads back as a preference
        // summary.
        ApiStub.setUpPhone(context, 7001, 500, false);
        Preferences.setDeviceName(context, "Truck 12");
        Preferences.setLastUpdate(context, "2026/12/17  9:30 AM");
        // Launched only after the phone is stored, so the app opens set up instead of landing on
        // Setup.
        activity = MainActivityTest.launch(context);
    }

    /**
     * Reaches Settings through the menu on every call and returns the preference with that key
     * from the shown fragment; an unknown key gives null here.
     */
    private Preference openSettings(String key) {
        MainActivityTest.choose(activity, "Settings");
        return ((Settings) MainActivityTest.shown(activity)).findPreference(key);
    }

    /**
     * Runs whatever the main looper has queued, so work posted by a dialog or list click is done
     * before the asserts run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowTheStoredValues() {
        openSettings("PrefCorpID");
        Settings settings = (Settings) MainActivityTest.shown(activity);

        // Each summary is the stored value as text; "1.0" is the app's version.
        assertEquals("500", settings.findPreference("PrefCorpID").getSummary().toString());
        assertEquals("Truck 12", settings.findPreference("PrefDeviceName").getSummary().toString());
        assertEquals("2026/12/17  9:30 AM", settings.findPreference("PrefLastUpdate").getSummary().toString());
        assertEquals("1.0", settings.findPreference("PrefAppVersion").getSummary().toString());
        assertEquals("Settings", activity.getTitle().toString());
    }

    /**
     * The reset preference asks for confirmation first. Only the positive button clears the
     * set-up, putting the corp ID back to 0 and the last update to "Never", and then restarts
     * MainActivity.
     */
    @Test
    public void resetClearsTheSetUpAndRestartsTheApp() {
        openSettings("PrefResetApp").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(Preferences.isSetup(context));
        assertEquals(0, (int) Preferences.getCorpID(context));
        assertEquals("Never", Preferences.getLastUpdate(context));
        assertEquals("Calvivan Mobile Application Was Reset.", ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    /**
     * Taps on Last Update are counted: the sixth switches debug mode on and six more switch it
     * off. The toast after the twelfth tap reports the switch-off.
     */
    @Test
    public void everySixthTapOnLastUpdateSwitchesDebugMode() {
        Preference lastUpdate = openSettings("PrefLastUpdate");
        for (int i = 0; i < 5; i++) {
            lastUpdate.performClick();
        }
        assertFalse(Preferences.getDebugMode(context));
        lastUpdate.performClick();
        assertTrue(Preferences.getDebugMode(context));
        for (int i = 0; i < 6; i++) {
            lastUpdate.performClick();
        }
        assertFalse(Preferences.getDebugMode(context));
        assertEquals("De-Activated Debug Mode!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChosenUpdateRateIsWhatTrackingReads() {
        // "15" is the rate in force before anything is chosen.
        assertEquals("15", Preferences.getUpdateRate(context));
        openSettings(context.getString(R.string.pref_key_updaterate)).performClick();
        idle();
        androidx.appcompat.app.AlertDialog rates = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks position 1, the list's second entry, which stores "5".
        rates.getListView().performItemClick(rates.getListView().getChildAt(1), 1, 1);
        idle();

        assertEquals("5", Preferences.getUpdateRate(context));
    }

    /**
     * Each About link is a TextView holding exactly one URLSpan. It has a LinkMovementMethod,
     * which is what lets a tap follow the link.
     */
    @Test
    public void aboutShowsItsTwoLinks() {
        MainActivityTest.choose(activity, "About");
        for (int id : new int[]{R.id.calvivan_com, R.id.fleetvision_com}) {
            TextView link = activity.findViewById(id);
            URLSpan[] urls = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
            assertEquals(1, urls.length);
            assertTrue(urls[0].getURL().startsWith("https://www."));
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
        }
    }
}
