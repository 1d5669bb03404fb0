/*
 * Tests the GPSTracking service end to end under Robolectric with location permission granted and
 * the GPS and network providers enabled. Each test starts tracking through the UI, an intent or a
 * boot broadcast. runStartedService then runs the queued service the way Android would, and report
 * feeds it a simulated fix and idles the main looper. The stub's logged lines show what reached
 * the server: the positions with their resend flag, and the macro message.
 */
package com.calvivan.sylectusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.services.GPSTracking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) context.getSystemService(Application.LOCATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        ApiStub.start();
        ApiStub.setUpPhone(context, 7001, 500, false);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Builds a GPS fix with the given position, speed and wall-clock time, which is what the
     * server receives as its timestamp.
     */
    private static Location fix(double lat, double lng, float speed, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setTime(time);
        // Stamps the fix with the current elapsed-realtime clock, so its age measured against that
        // clock is zero.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Runs the service the app last started, as Android would. */
    private GPSTracking runStartedService() {
        // Takes the intent off the queue of started services, so a second call sees the next
        // start, not this one.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(GPSTracking.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start ID 1.
        return Robolectric.buildService(GPSTracking.class, started).create().startCommand(0, 1).get();
    }

    private void report(Location location) {
        shadowOf(locations).simulateLocation(location);
        // Idling lets the location callback and anything it posts run before the test looks at the
        // stub.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theToggleStartsTrackingAndAFixReachesTheServer() throws Exception {
        Activity activity = MainActivityTest.launch(context);
        activity.findViewById(R.id.tracking_button).performClick();
        GPSTracking service = runStartedService();
        assertTrue(Preferences.getServiceRunning(context));
        int before = ApiStub.lineCount();

        report(fix(41.8781, -87.6298, 22.5f, 1_700_000_000_000L));

        String sent = ApiStub.linesAfter(before).get(0);
        // The timestamp is the fix time formatted in this machine's time zone with the same
        // pattern the stub uses.
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(1_700_000_000_000L));
        // resend=false means the request carried no resend field at all.
        assertEquals("position phone=7001 stored lat=41.8781 lng=-87.6298 speed=22.5 timestamp=" + time + " resend=false", sent);
        assertNotEquals("Never", Preferences.getLastUpdate(context));
        // The GPS request interval is the update rate in minutes times 60,000; the default "15"
        // gives 900,000 ms.
        assertEquals(Integer.parseInt(Preferences.getUpdateRate(context)) * 60_000L,
                shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // Destroying the service must withdraw its GPS request.
        service.onDestroy();
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aFixSentWhileTheServerIsDownIsKeptAndResentAfterTheNextOne() throws Exception {
        context.startService(new Intent(context, GPSTracking.class));
        runStartedService();
        // Points the app at an address where the post fails, so the first fix can't be delivered
        // and must be kept.
        Preferences.setWebURL(context, "localhost:9");
        report(fix(10.5, 20.5, 3f, 1_700_000_000_000L));

        Preferences.setWebURL(context, ApiStub.HOST);
        int before = ApiStub.lineCount();
        // Advances the looper clock 20 minutes, the same 1,200,000 ms that separates the two fix
        // times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        report(fix(11.5, 21.5, 4f, 1_700_001_200_000L));

        List<String> sent = ApiStub.linesAfter(before);
        // The new fix is sent first with resend=false, then the kept fix follows with resend=true.
        assertEquals(sent.toString(), 2, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("position phone=7001 stored lat=11.5 lng=21.5 speed=4.0") && sent.get(0).endsWith("resend=false"));
        assertTrue(sent.get(1), sent.get(1).startsWith("position phone=7001 stored lat=10.5 lng=20.5 speed=3.0") && sent.get(1).endsWith("resend=true"));
    }

    @Test
    public void inServiceRequestWithAStalePositionTakesOneFixFirst() throws Exception {
        Activity activity = MainActivityTest.launch(context);
        MainActivityTest.choose(activity, "Request Info");
        ListView list = ((ListFragment) MainActivityTest.shown(activity)).getListView();
        // Clicks the fifth entry of the Request Info list, which opens a confirmation dialog.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int before = ApiStub.lineCount();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Peeks without removing, so runStartedService below still gets this intent.
        Intent started = shadowOf(context).peekNextStartedService();
        assertTrue(started.getBooleanExtra("singleUpdate", false));
        GPSTracking service = runStartedService();
        report(fix(33.7, -84.4, 0f, 1_700_000_000_000L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Polls until the stub has logged both requests, since they can arrive after the looper
        // has idled.
        MainActivityTest.waitFor(() -> ApiStub.lineCount() >= before + 2);

        List<String> sent = ApiStub.linesAfter(before);
        assertTrue(sent.toString(), sent.get(0).startsWith("position phone=7001 stored lat=33.7 lng=-84.4"));
        // The message line lists no inputs and no image, so the macro was sent with neither.
        assertEquals("message phone=7001 Macro 24 received", sent.get(1));
        // A single-update run stops its service once the fix and the message have gone out.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void trackingResumesAfterBootOnlyWhenItWasRunning() {
        // With no running flag stored, a boot broadcast must start nothing.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(context).getNextStartedService());

        // Once the flag says tracking was running, the same broadcast restarts GPSTracking.
        Preferences.setServiceRunning(context, true);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GPSTracking.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }
}
