/*
 * Robolectric tests for the main screen's drawer menu, plus static helpers that ImagesTest and
 * MessagesTest reuse. launch starts whatever activity the manifest declares as launcher, shown
 * returns the fragment in the content frame, menu lists the drawer titles, choose taps an entry by
 * title, and waitFor idles the main looper until a condition holds. ApiStub is started before each
 * test, and each test that expects the menu sets up a phone before launching.
 */
package com.calvivan.sylectusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.calvivan.sylectusmobile.screens.About;
import com.calvivan.sylectusmobile.screens.Bidding;
import com.calvivan.sylectusmobile.screens.PickImage;
import com.calvivan.sylectusmobile.screens.RequestInfo;
import com.calvivan.sylectusmobile.screens.SendMessages;
import com.calvivan.sylectusmobile.screens.Settings;
import com.calvivan.sylectusmobile.screens.Tracking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Application is used both to read the launch intent and to set up the phone.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startStub() throws Exception {
        ApiStub.start();
    }

    /** Starts the app as Android does: the package's launch intent, resolved by the package manager. */
    static Activity launch(Context context) throws Exception {
        // Reads the launcher from the manifest, so a change of launcher activity is exercised here
        // rather than assumed.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the declared launcher is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Idling runs work the activity posted during start-up, such as the first fragment
        // transaction, before callers inspect it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Fragment shown(Activity activity) {
        // Casts to MainActivity, so this only works once the launcher is MainActivity and not
        // Setup.
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static List<String> menu(Activity activity) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<>();
        // Titles come from the drawer's adapter in order, which is also the order of their
        // positions for choose.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            titles.add((String) drawer.getAdapter().getItem(i));
        }
        return titles;
    }

    /** Chooses the menu entry with this title, as a tap on the drawer does. */
    static void choose(Activity activity, String title) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // An unknown title gives position -1.
        int position = menu(activity).indexOf(title);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // Idling applies the fragment change and title update that the click posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike a Supplier, the check may throw checked exceptions.
     */
    interface Check {
        boolean done() throws Exception;
    }

    /** Runs the main looper until the check holds, for work that ends on another thread. */
    static void waitFor(Check check) throws Exception {
        // At most 500 rounds of 20 ms, about the 10 s named in the error. Each round idles first,
        // so callbacks from other threads that were posted to the main looper land before the
        // check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.done()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("still waiting after 10 s");
    }

    @Test
    public void startsOnTrackingAndEachMenuEntryShowsItsScreen() throws Exception {
        // Phone 7001 is set up with bidding on, so all seven entries appear.
        ApiStub.setUpPhone(context, 7001, 500, true);
        Activity activity = launch(context);

        assertTrue(activity instanceof MainActivity);
        assertTrue(shown(activity) instanceof Tracking);
        assertEquals(Arrays.asList("Tracking", "Send Messages", "Request Info", "Images", "Bidding", "Settings", "About"),
                menu(activity));

        Class<?>[] screens = {Tracking.class, SendMessages.class, RequestInfo.class, PickImage.class, Bidding.class,
                Settings.class, About.class};
        // Walking from About back to Tracking makes each choice replace a different screen and
        // ends on Tracking, which was already shown at launch.
        for (int i = screens.length - 1; i >= 0; i--) {
            String title = menu(activity).get(i);
            choose(activity, title);
            assertEquals(title, screens[i], shown(activity).getClass());
            // The activity title must follow the chosen entry's text.
            assertEquals(title, activity.getTitle().toString());
        }
    }

    @Test
    public void biddingIsLeftOutWhenTheServerHasItOff() throws Exception {
        // Phone 7003 differs from 7001 only in the number; the assertions expect bidding off.
        ApiStub.setUpPhone(context, 7003, 500, true);
        Activity activity = launch(context);

        assertEquals(Arrays.asList("Tracking", "Send Messages", "Request Info", "Images", "Settings", "About"), menu(activity));
        // The preference is read afterwards to show the menu was built from the stored setting.
        assertFalse(com.calvivan.sylectusmobile.data.Preferences.isDriverBiddingEnabled(context));
    }

    @Test
    public void aPhoneNotSetUpLandsOnSetup() throws Exception {
        // No phone set-up, so MainActivity must finish at once and start Setup.
        Activity activity = launch(context);

        assertTrue(activity.isFinishing());
        assertEquals(Setup.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
