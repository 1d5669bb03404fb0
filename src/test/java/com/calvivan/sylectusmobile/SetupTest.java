/*
 * Submits set-up codes on a fresh Setup screen to the running API stub and checks the outcome. It
 * checks what Preferences stores, the toast shown, and whether Setup opens MainActivity and
 * finishes. A known code fills every phone setting. An unknown code leaves the phone un-set-up on
 * the same screen, and a blank code never reaches the stub.
 */
package com.calvivan.sylectusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.calvivan.sylectusmobile.data.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startStub() throws Exception {
        // Submitting a code posts it to the stub, so the stub must be up before each test.
        ApiStub.start();
    }

    /**
     * Builds a new Setup activity for every call, so nothing typed in one test carries over to the
     * next.
     */
    private Setup submit(String code) {
        Setup setup = Robolectric.buildActivity(Setup.class).setup().get();
        ((EditText) setup.findViewById(R.id.setup_code)).setText(code);
        setup.findViewById(R.id.setup_button).performClick();
        return setup;
    }

    @Test
    public void aKnownCodeStoresThePhonesSettingsAndOpensTheApp() throws Exception {
        Setup setup = submit("2222");

        assertEquals(610, (int) Preferences.getCorpID(context));
        assertEquals(7002, (int) Preferences.getDeviceID(context));
        assertEquals("Truck 610", Preferences.getDeviceName(context));
        // The web URL stored is the stub's own host, taken from the weburl field of the set-up
        // reply.
        assertEquals(ApiStub.HOST, Preferences.getWebURL(context));
        assertTrue(Preferences.isPartnerLoad(context));
        assertTrue(Preferences.isVLVLoad(context));
        assertTrue(Preferences.isDriverBiddingEnabled(context));
        assertTrue(Preferences.isSetup(context));
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // Setup both starts MainActivity and finishes itself; RunApp treats finishing as the sign
        // that set-up worked.
        assertTrue(setup.isFinishing());
    }

    @Test
    public void anUnknownCodeStoresNothingAndStays() throws Exception {
        Setup setup = submit("9999");

        // The toast shows the stub's error text unchanged.
        assertEquals("Unknown set-up code", ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.isSetup(context));
        assertEquals(0, (int) Preferences.getCorpID(context));
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void anEmptyCodeIsNotSent() throws Exception {
        // The stub logs one line per request it handles, so an unchanged count proves nothing was
        // posted.
        int before = ApiStub.lineCount();
        // A code of only whitespace counts as empty.
        submit(" ");

        assertEquals("Please enter the set-up code.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ApiStub.lineCount());
    }
}
