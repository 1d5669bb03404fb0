package com.calvivan.sylectusmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's run command, not a test: starts the app in its host, Robolectric, from the
 * package's launch intent as Android does, and prints what the first screen shows. A phone that
 * is not set up lands on Setup; with -Dsetupcode=CODE that code is typed there and sent first.
 * The mobile API stub must be running (README).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = MainActivityTest.launch(context);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(Setup.class.getName())) {
            Setup setup = Robolectric.buildActivity(Setup.class, next).setup().get();
            System.out.println("Screen: Setup (" + setup.getTitle() + "), asking for the set-up code");
            String code = System.getProperty("setupcode");
            if (code == null) {
                return;
            }
            ((EditText) setup.findViewById(R.id.setup_code)).setText(code);
            setup.findViewById(R.id.setup_button).performClick();
            if (!setup.isFinishing()) {
                System.out.println("Set-up refused: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                return;
            }
            activity = MainActivityTest.launch(context);
        }
        System.out.println("Screen: " + activity.getTitle() + " (" + MainActivityTest.shown(activity).getClass().getSimpleName() + ")");
        System.out.println("Menu: " + String.join(", ", MainActivityTest.menu(activity)));
    }
}
