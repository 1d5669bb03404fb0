/*
 * Robolectric tests of the bidding flow against the API stub. Before each test the stub is
 * started, a phone with id 7001, corp 500 and bidding on is stored, and MainActivity is launched.
 * Each test then drives the Bidding and OrderDetails screens with clicks and checks the toasts,
 * the fragment shown and the lines the stub logged. A line count taken before an action lets a
 * test read only what that action caused. idle advances the main looper and waits until the
 * progress bar is gone, so each check sees the settled screen.
 */
package com.calvivan.sylectusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.screens.Bidding;
import com.calvivan.sylectusmobile.screens.OrderDetails;
import com.calvivan.sylectusmobile.screens.Tracking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BiddingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void openApp() throws Exception {
        // After the first test, start returns at once, so every test shares one stub process.
        ApiStub.start();
        ApiStub.setUpPhone(context, 7001, 500, true);
        activity = MainActivityTest.launch(context);
    }

    /** Runs the main looper until a Bidding screen shown has its reply. */
    private void idle() throws Exception {
        // 100 ms of main-looper time lets posted work run, such as the fetch Bidding starts,
        // before waiting for loading to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MainActivityTest.waitFor(() -> !loading());
    }

    private boolean loading() {
        View bar = activity.findViewById(R.id.progressBar);
        // A screen without a progress bar counts as not loading.
        return bar != null && bar.getVisibility() == View.VISIBLE;
    }

    /**
     * Refreshes the lists as a pull-down does: the layout calls its refresh listener once its
     * spinner animation ends, and views are not animated here.
     */
    private void refresh() {
        try {
            // mListener is the layout's private field that holds the listener set by
            // setOnRefreshListener; calling its onRefresh directly has the same effect as the
            // pull-down.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swiperefresh))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The rows a list of the Bidding screen shows, by pro number, each with its texts. */
    private Map<String, View> rows(int listId) {
        RecyclerView list = activity.findViewById(listId);
        Map<String, View> rows = new LinkedHashMap<>();
        // An invisible list counts as empty; only the rows the RecyclerView has laid out as
        // children are read.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Keyed by the pro-number text; LinkedHashMap keeps the display order.
            rows.put(((TextView) row.findViewById(R.id.ordernum)).getText().toString(), row);
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void openBidding() throws Exception {
        MainActivityTest.choose(activity, "Bidding");
        idle();
    }

    /** Opens OrderDetails for the row with this pro number, as a tap on it does. */
    private View openLoad(int listId, String proNum) throws Exception {
        openBidding();
        // A pro number that is not listed makes get return null, and the test fails with
        // NullPointerException.
        rows(listId).get(proNum).findViewById(R.id.orderrelativelayout).performClick();
        idle();
        assertTrue(MainActivityTest.shown(activity) instanceof OrderDetails);
        return MainActivityTest.shown(activity).getView();
    }

    @Test
    public void theListsShowTheAwardedAndOpenLoads() throws Exception {
        openBidding();

        Map<String, View> awarded = rows(R.id.awardedrecyclerview);
        Map<String, View> open = rows(R.id.biddingrecyclerview);
        // The key set is the failure message, so a failed check names the rows that were shown.
        assertTrue(awarded.keySet().toString(), awarded.containsKey("5004"));
        assertEquals("Atlanta, GA", text(awarded.get("5004"), R.id.originval));
        assertTrue(open.keySet().toString(), open.containsKey("5001"));
        assertEquals("Detroit, MI", text(open.get("5001"), R.id.destval));
        // Accepts 3 hrs or 4 hrs for load 5001's time left, and 1 hr or a count of minutes for
        // 5002.
        assertTrue(text(open.get("5001"), R.id.expiryval), text(open.get("5001"), R.id.expiryval).matches("[34] hrs"));
        assertTrue(text(open.get("5002"), R.id.expiryval).matches("(1 hr|\\d+ mins)"));
        assertFalse("closed load listed", open.containsKey("5003"));
        // The list fetch ends with this toast.
        assertEquals("Active orders updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBidOnAnOpenLoadIsRecorded() throws Exception {
        View details = openLoad(R.id.biddingrecyclerview, "5001");
        String info = text(details, R.id.order_info);
        // " 12:30 PM\nDelivery: " checks the ship time in the h:mm a form OrderDetails writes, and
        // that the delivery line follows it.
        assertTrue(info, info.contains("Pro Number: 5001") && info.contains("Origin: Chicago, IL")
                && info.contains(" 12:30 PM\nDelivery: ") && info.contains("Weight: 4200 LBS") && info.contains("Status: Open") && info.contains("Target Rate: 650.0 Flat rate"));
        ((EditText) details.findViewById(R.id.bid_amount)).setText("700");
        int before = ApiStub.lineCount();

        details.findViewById(R.id.submit_bid).performClick();
        idle();

        // The first stub line after the click is this bid: phone 7001, amount 700 read as 700.0,
        // session 9001.
        assertEquals("submitBid phone=7001 bid 700.0 on session 9001", ApiStub.linesAfter(before).get(0));
        assertTrue(MainActivityTest.shown(activity) instanceof Bidding);
    }

    @Test
    public void aDeclinedLoadLeavesTheList() throws Exception {
        View details = openLoad(R.id.biddingrecyclerview, "5006");
        int before = ApiStub.lineCount();

        details.findViewById(R.id.decline_bid).performClick();
        idle();

        assertEquals("declineBid phone=7001 declined session 9006", ApiStub.linesAfter(before).get(0));
        assertTrue(MainActivityTest.shown(activity) instanceof Bidding);
        // After the decline, the fresh Bidding list no longer has 5006.
        assertFalse(rows(R.id.biddingrecyclerview).containsKey("5006"));
    }

    @Test
    public void anAcceptedAwardTurnsAccepted() throws Exception {
        View details = openLoad(R.id.awardedrecyclerview, "5005");
        // An awarded session offers accept only; the bid button stays hidden.
        assertEquals(View.GONE, details.findViewById(R.id.submit_bid).getVisibility());
        int before = ApiStub.lineCount();

        details.findViewById(R.id.accept_award).performClick();
        idle();

        assertEquals("acceptBid phone=7001 accepted session 9005", ApiStub.linesAfter(before).get(0));
        assertFalse(rows(R.id.awardedrecyclerview).containsKey("5005"));
    }

    @Test
    public void biddingTurnedOffOnTheServerGoesBackToTracking() throws Exception {
        // The stub answers phone 7003 with bidding not enabled, so opening Bidding goes to
        // Tracking and clears the flag.
        Preferences.setDeviceCode(context, 7003);
        openBidding();

        assertEquals("Bidding feature turned-off. Contact your dispatcher", ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivityTest.shown(activity) instanceof Tracking);
        assertFalse(Preferences.isDriverBiddingEnabled(context));
    }

    /** Fetches from a server that takes the connection and does not answer, then lets it go. */
    private void fetchFromASilentServer(Runnable fetch) throws Exception {
        // The fetch must return within 5 s and show the progress bar while the silent server holds
        // the request. The server then closes, so the request fails, and idle settles on the
        // unreachable toast and Tracking.
        ApiStub.whileSilent(context, "the fetch", () -> {
            fetch.run();
            assertTrue(loading());
        });
        idle();
        assertEquals("Not able to reach Calvivan. Contact Calvivan", ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivityTest.shown(activity) instanceof Tracking);
    }

    @Test
    public void anUnreachableServerGoesBackToTrackingWithoutHoldingTheScreen() throws Exception {
        fetchFromASilentServer(() -> MainActivityTest.choose(activity, "Bidding"));

        // Restores the stub host so Bidding opens normally, then checks that a refresh against a
        // silent server behaves the same way.
        Preferences.setWebURL(context, ApiStub.HOST);
        openBidding();
        fetchFromASilentServer(this::refresh);
    }

    @Test
    public void anEmptyAmountIsNotSent() throws Exception {
        View details = openLoad(R.id.biddingrecyclerview, "5002");
        int before = ApiStub.lineCount();

        // The empty-amount check runs in the click itself, so no idle is needed; the unchanged
        // line count shows that nothing reached the stub.
        details.findViewById(R.id.submit_bid).performClick();

        assertEquals("Please enter a bid amount.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ApiStub.lineCount());
    }

    @Test
    public void aBidOnAClosedSessionFailsAndStays() throws Exception {
        // Load 103 is built directly because its closed session is not listed. Its details still
        // show the bid button, so the refusal comes from submitBid.
        Fragment details = new OrderDetails();
        Bundle arguments = new Bundle();
        arguments.putString("pronumuk", "103");
        details.setArguments(arguments);
        ((MainActivity) activity).switchContent(R.id.content_frame, details);
        idle();
        ((EditText) details.getView().findViewById(R.id.bid_amount)).setText("900");
        int before = ApiStub.lineCount();

        details.getView().findViewById(R.id.submit_bid).performClick();
        idle();

        assertEquals("submitBid phone=7001 refused: session not open 9003", ApiStub.linesAfter(before).get(0));
        assertEquals("Bid not submitted.", ShadowToast.getTextOfLatestToast());
        // The same fragment instance stays shown after a failed bid.
        assertTrue(MainActivityTest.shown(activity) == details);
    }
}
