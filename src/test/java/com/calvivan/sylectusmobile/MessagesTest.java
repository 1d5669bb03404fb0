/*
 * Robolectric tests drive the macro dialogs on Send Messages and Request Info. They check the
 * exact line ApiStub records for a send and the reply that replaces the dialog's first label.
 * Before each test, openApp sets up phone 7001 and launches the app. open() taps a row and returns
 * its dialog, type() fills a field, and send() taps Ok and waits on another thread's reply through
 * MainActivityTest.waitFor. Other tests cover a signature drawn in SigActivity, required-field and
 * amount checks, a request cancelled while awaiting a location, and unreachable servers.
 */
package com.calvivan.sylectusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.network.AsyncHttpPost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openApp before every test and shared by the helpers and tests.
     */
    private Activity activity;

    @Before
    public void openApp() throws Exception {
        ApiStub.start();
        ApiStub.setUpPhone(context, 7001, 500, false);
        activity = MainActivityTest.launch(context);
    }

    /** Opens the screen, taps the row and returns the macro dialog it shows. */
    private AlertDialog open(String screen, int row) {
        // Row numbers are positions in the screen's list; for example, row 1 of Send Messages is
        // Macro 2 and row 0 of Request Info is Macro 6.
        MainActivityTest.choose(activity, screen);
        ListView list = ((ListFragment) MainActivityTest.shown(activity)).getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        // The latest dialog is the macro form opened by the row click.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** Taps Ok and waits for the reply to replace the dialog's first label. */
    private static String send(AlertDialog dialog) throws Exception {
        // The reply is written into the first label, so its text before the tap is kept for
        // comparison.
        TextView label = dialog.findViewById(R.id.macro_label_1);
        String before = label.getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the label text changes, so a reply identical to the old text would run until
        // waitFor's time limit.
        MainActivityTest.waitFor(() -> !label.getText().toString().equals(before));
        return label.getText().toString();
    }

    private static void idle() {
        // Runs work queued on the main looper, such as dialog creation after a click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMessageReachesTheServerAndItsReplyShows() throws Exception {
        AlertDialog dialog = open("Send Messages", 1);
        type(dialog, R.id.macro_input_1, "2");
        type(dialog, R.id.macro_input_2, "BOL77");
        type(dialog, R.id.macro_input_3, "12");
        type(dialog, R.id.macro_input_4, "3400");
        type(dialog, R.id.macro_input_8, "TR9");
        ((CheckBox) dialog.findViewById(R.id.macro_checkbox_2)).setChecked(true);
        // Only lines after this count belong to this send.
        int before = ApiStub.lineCount();

        String shown = send(dialog);

        // Inputs 1 to 4 and 8 arrive as input1 to input5, so "TR9" from field 8 is input5. The
        // ticked checkbox 2 is input10 Y, and the unticked one before it is input9 N.
        assertEquals("message phone=7001 Macro 2 received; input1: 2; input2: BOL77; input3: 12; input4: 3400; input5: TR9; "
                + "input6: ; input7: ; input8: ; input9: N; input10: Y", ApiStub.linesAfter(before).get(0));
        // The shown reply puts each part on its own line where the server line uses "; ".
        assertTrue(shown, shown.startsWith("Macro 2 received\ninput1: 2\ninput2: BOL77"));
        // After a successful send, Ok is hidden so the same form cannot be sent twice.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void theEmptyMessageCarriesTheSignatureDrawnInSigActivity() throws Exception {
        AlertDialog dialog = open("Send Messages", 3);
        type(dialog, R.id.macro_input_1, "4");
        type(dialog, R.id.macro_input_2, "J. Smith");
        // The signature button starts SigActivity for a result, recorded by the main activity's
        // shadow.
        dialog.findViewById(R.id.sig_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SigActivity.class.getName(), started.intent.getComponent().getClassName());

        SigActivity sig = Robolectric.buildActivity(SigActivity.class, started.intent).setup().get();
        idle();
        View pad = sig.findViewById(R.id.signature_pad);
        long now = SystemClock.uptimeMillis();
        // One stroke of down, move and up gives the pad something to save.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 120, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 40, 0));
        sig.findViewById(R.id.signature_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sig).getResultCode());
        // Robolectric does not route SigActivity's result back, so it is handed to the main
        // activity by hand.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(sig).getResultIntent());
        int before = ApiStub.lineCount();

        String shown = send(dialog);

        List<String> lines = ApiStub.linesAfter(before);
        // The signature is sent as a signature_<digits>.jpg image, and its size must be at least 1
        // byte because the first digit is 1 to 9.
        assertTrue(lines.toString(), lines.get(0).matches(
                "message phone=7001 Macro 3 received; input1: 4; input2: J. Smith; input3: ; input4: N; input5: N; image: signature_\\d+\\.jpg, [1-9]\\d* bytes"));
        assertTrue(shown, shown.startsWith("Macro 3 received"));
    }

    @Test
    public void leavingSigActivityWithoutSavingCancels() {
        SigActivity sig = Robolectric.buildActivity(SigActivity.class).setup().get();
        // Finishing without tapping save must leave the result as cancelled.
        sig.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sig).getResultCode());
    }

    @Test
    public void aRequestReachesTheServerAndItsReplyShows() throws Exception {
        AlertDialog dialog = open("Request Info", 0);
        int before = ApiStub.lineCount();

        String shown = send(dialog);

        assertEquals("message phone=7001 Macro 6 received", ApiStub.linesAfter(before).get(0));
        assertEquals("Macro 6 received", shown.trim());
    }

    @Test
    public void aRequestAwaitsItsReplyWithoutHoldingTheScreen() throws Exception {
        AlertDialog dialog = open("Request Info", 0);
        TextView label = dialog.findViewById(R.id.macro_label_1);
        // The Ok tap runs inside ApiStub.whileSilent; afterwards the label must become visible
        // with text starting with AsyncHttpPost.UNREACHABLE.
        ApiStub.whileSilent(context, "Ok", () -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        // The check runs on the test thread while the main looper is idled, so the screen stays
        // responsive during the wait.
        MainActivityTest.waitFor(() -> label.getVisibility() == View.VISIBLE);
        assertTrue(label.getText().toString(), label.getText().toString().startsWith(AsyncHttpPost.UNREACHABLE));
    }

    @Test
    public void aRequestClosedWhileWaitingForAFixIsNotSentWhenOneComes() throws Exception {
        // Row 4 first waits for a location fix, shown by the first label.
        AlertDialog dialog = open("Request Info", 4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Getting Current Location..", ((TextView) dialog.findViewById(R.id.macro_label_1)).getText().toString());
        // The negative button closes the dialog while the request is still waiting.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        int before = ApiStub.lineCount();

        // Storing the current time as the last update, in the app's format with two spaces before
        // the hour, looks like a fresh fix arriving.
        Preferences.setLastUpdate(context, new SimpleDateFormat("yyyy/MM/dd  h:mm a", Locale.US).format(new Date()));
        // Advancing the main looper clock by a second lets any delayed check for the fix run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The line count must be unchanged: the closed request sends nothing.
        assertEquals(before, ApiStub.lineCount());
    }

    @Test
    public void aMissingRequiredFieldIsToldAndNothingSent() throws Exception {
        // Row 0 needs a stop number in field 1; only field 8 is filled.
        AlertDialog dialog = open("Send Messages", 0);
        type(dialog, R.id.macro_input_8, "TR9");
        int before = ApiStub.lineCount();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("Please Enter a Stop Number.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ApiStub.lineCount());
        // Ok stays visible so the user can correct the form.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void payAdvanceNeedsTheBoxOrAValidAmount() throws Exception {
        // Row 5 requires either the max-advance box or an amount in field 8.
        AlertDialog dialog = open("Request Info", 5);
        int before = ApiStub.lineCount();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please select Request Max Advance or Enter an Amount.", ShadowToast.getTextOfLatestToast());
        // "1,234.56" is rejected, and neither attempt so far may reach ApiStub.
        type(dialog, R.id.macro_input_8, "1,234.56");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter a Valid Amount.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ApiStub.lineCount());

        // "12,50" is accepted and sent as 12.5, with the comma read as the decimal point; input1
        // is N because the box stays unticked.
        type(dialog, R.id.macro_input_8, "12,50");
        send(dialog);
        assertEquals("message phone=7001 Macro 42 received; input1: N; input2: 12.5", ApiStub.linesAfter(before).get(0));
    }

    @Test
    public void anErrorReplyIsToldAndTheFormStays() throws Exception {
        AlertDialog dialog = open("Send Messages", 8);
        type(dialog, R.id.macro_input_1, "Running late");
        // Points the app at localhost port 9 just before sending, so the send goes to that address
        // instead of ApiStub.
        Preferences.setWebURL(context, "localhost:9");

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // An unreachable server is reported in a toast, and Ok stays visible so the message can be
        // sent again.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unable to reach FleetLink."));
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }
}
